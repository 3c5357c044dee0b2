/*
 * Renders the system "report" layout against studies stored in the in-memory database and checks
 * the HTML of edit and view modes, record add and delete through RecordButtonMacro, macro property
 * errors, mandatory checks per record and reloading of a layout file under conf. The @BeforeAll
 * step inserts one patient, one study and two addenda and renders both modes once; the tests share
 * those strings and the database, so rows inserted by one test are also present for the others.
 */
package mellevex.layout;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.*;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.button.RecordButtonMacro;

import mellevex.layout.validator.DefaultValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportLayoutTest {
  /**
   * pat, study, add1 and add2 hold generated keys as text; edit and view hold the HTML rendered
   * once for the shared study.
   */
  static String pat, study, add1, add2, edit, view;

  static String render(String id, String mode) throws Exception {
    IMSession s = TestEnv.session(TestEnv.request());
    // Each call uses a new admin session with an empty request and renders against a
    // ReportDataSource rooted at the study row.
    return LayoutCache.getSystemLayout(s, "report").getHtml("", mode, new ReportDataSource(s, new DBLDSEntry("study", id)), "");
  }

  @BeforeAll
  static void study() throws Exception {
    TestEnv.init();
    pat = TestEnv.insert("insert into patient (PAT_NAME, PAT_BIRTH) values (?, ?)", "Smith^John", "19700101");
    // The accession number holds < and > so the checks below can see them encoded as &lt; and
    // &gt;.
    study = TestEnv.insert("insert into study (PAT_ID, ACC_NO) values (?, ?)", pat, "A<1>");
    String sql = "insert into addendum (STUDY_ID, AUTHOR, NORMALITY, STATID, TYPEID, SOPIUID, ADD_TEXT) values (?, ?, ?, ?, ?, ?, ?)";
    // add1 is DICTATED and ABNORMAL, add2 FINAL and NORMAL with null TYPEID and SOPIUID; the FINAL
    // one is expected to render without inputs.
    add1 = TestEnv.insert(sql, study, "Doe^Jane", "ABNORMAL", "DICTATED", "amendment", "1.2.3", "first");
    add2 = TestEnv.insert(sql, study, "admin", "NORMAL", "FINAL", null, null, "second");
    edit = render(study, "editonly");
    view = render(study, "viewonly");
  }

  static String count(String where, String value) throws Exception {
    // where is pasted into the SQL and must hold exactly one "?"; the result is "count max", and
    // with no matching row max is null, giving "0 null".
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*), max(ADD_TEXT) from addendum where " + where);
    ps.setString(1, value);
    ResultSet rs = ps.executeQuery();
    rs.next();
    return rs.getString(1) + " " + rs.getString(2);
  }

  @Test
  void genericField() {
    // Names follow _FFP_table_id_column, with "qi_" on the visible input and "qm_" on the hidden
    // marker that IMType.inputField appends.
    assertTrue(edit.contains("name=\"qi__FFP_study_" + study + "_acc_no\" value=\"A&lt;1&gt;\""), edit);
    assertTrue(edit.contains("name=\"qm__FFP_study_" + study + "_acc_no\""));
    assertTrue(view.contains("A&lt;1&gt;") && !view.contains("qi_") && !view.contains("<select"));
    // the author is drawn by the RadiologistInput slave (author.cfg)
    assertTrue(edit.contains("<select name=\"_FFP_addendum_" + add1 + "_author\""));
    assertTrue(view.contains("Doe, Jane") && edit.contains("second"));
  }

  @Test
  void normality() {
    assertTrue(edit.contains("<input type=hidden name=\"_FFP_addendum_" + add1 + "_normality\" value=\"ABNORMAL\">"));
    assertTrue(edit.contains("this.checked?'NORMAL':'ABNORMAL';\"></nobr>"));
    // the FINAL addendum is not editable: text
    assertFalse(edit.contains("_FFP_addendum_" + add2 + "_normality"));
    // "normal\n" is checked apart from "abnormal" because "normal" alone would also match inside
    // "abnormal".
    assertTrue(view.contains("abnormal") && view.contains("normal\n"));
  }

  @Test
  void patientSelector() throws Exception {
    // The read-only display box holds the stored name as is, with the carets.
    assertTrue(edit.contains("id=_FFDP_study_" + study + "_pat_id readonly=true value=\"Smith^John\""), edit);
    assertTrue(edit.contains("name=\"qe__FFP_study_" + study + "_pat_id\" id=\"qe__FFP_study_" + study + "_pat_id\" value=\"" + pat + "\""));
    assertTrue(edit.contains("IMpopup('/scheduler/valueSelectorPopupTable.jsp?cTable=patient&cIDField=pat_id&cInputID=study_" + study
        + "_pat_id&cDispField=pat_name&cDispField=pat_birth&cStartWithFilters=true', 'Value_selector', 800, 400)"));
    assertTrue(edit.contains("doSubmit(self.document.saveForm,'SaveNewPatient');") && edit.contains("Create New Patient"));
    assertTrue(view.contains("Smith^John") && !view.contains("IMpopup"));
    // view mode: the display value encoded; a patient that is gone gives a blank
    String s2 = TestEnv.insert("insert into study (PAT_ID) values (?)", TestEnv.insert("insert into patient (PAT_NAME) values (?)", "O'Brien^Pat"));
    // The apostrophe comes out as &#39;, the form Helper.htmlEncode writes.
    assertTrue(render(s2, "viewonly").contains("O&#39;Brien^Pat"));
    // PAT_ID 999 matches no patient row, and view mode shows a blank cell.
    s2 = TestEnv.insert("insert into study (PAT_ID) values (?)", "999");
    assertTrue(render(s2, "viewonly").contains("<td>Patient</td><td class=\"\">\n&nbsp;"));
  }

  @Test
  void radiologists() throws Exception {
    assertTrue(edit.contains("<option value=\"admin\"> admin\n"));
    // The selected option shows the name as "Family, Given", the form IMTypePN.displayOrdinaryText
    // produces.
    assertTrue(edit.contains("<option value=\"Doe^Jane\" selected> Doe, Jane\n"), edit);
    String s4 = TestEnv.insert("insert into study (ACC_NO) values (?)", "D");
    TestEnv.insert("insert into addendum (STUDY_ID, AUTHOR) values (?, ?)", s4, "O'Neil^Ann");
    assertTrue(render(s4, "viewonly").contains("O&#39;Neil, Ann"));
  }

  @Test
  void status() throws Exception {
    String name = "_FFP_addendum_" + add1 + "_";
    assertTrue(edit.contains("NAME=" + name + "statid_orig value=\"DICTATED\""));
    // CREATED, before the current DICTATED, is listed; IMTypesi.input keeps earlier statuses only
    // for admin, and TestEnv.session grants admin rights.
    assertTrue(edit.contains("<select name=\"" + name + "statid\">\n<option value=\"CREATED\">"));
    assertTrue(edit.contains("<option value=\"DICTATED\" selected>"));
    // The stored type "amendment" is expected upper-cased in the hidden field.
    assertTrue(edit.contains("NAME=\"" + name + "sopiuid\" VALUE=\"1.2.3\"") && edit.contains("NAME=\"" + name + "typeid\" VALUE=\"AMENDMENT\""));
    assertFalse(edit.contains("_FFP_addendum_" + add2 + "_statid"));
    assertFalse(view.contains("statid"));
    // a mode built at runtime still edits
    assertTrue(render(study, new String("editonly")).contains("NAME=" + name + "statid_orig"));
  }

  static String button(String html, String oper) {
    // Pulls the operation name out of the doSubmit call, such as "RecordAdd_..." for oper "Add"; a
    // missing button fails with the HTML as message.
    Matcher m = Pattern.compile("saveForm,'(Record" + oper + "_[^']*)'").matcher(html);
    assertTrue(m.find(), html);
    return m.group(1);
  }

  @Test
  void addAndDeleteRecords() throws Exception {
    String s2 = TestEnv.insert("insert into study (ACC_NO) values (?)", "B");
    TestEnv.insert("insert into addendum (STUDY_ID, ADD_TEXT) values (?, ?)", s2, "old");
    String html = render(s2, "editonly");
    // The Add request carries cID twice, x and y, and the tests expect two refreshing records from
    // it.
    IMSession s = TestEnv.session(TestEnv.request("cOp", button(html, "Add"), "cID", "x", "cID", "y", "cFIDColid", "add_text"));
    DBLayoutDataSource ds = new ReportDataSource(s, new DBLDSEntry("study", s2));
    assertTrue(RecordButtonMacro.doRecordOperation(ds, s));
    assertEquals(2, s.imRequest.getVals("refreshingRecs").length);
    assertEquals("_FFP_study_" + s2 + "_study_id", s.imRequest.getVal("refreshingField"));
    s = TestEnv.session(TestEnv.request("cOp", button(html, "Del")));
    assertTrue(RecordButtonMacro.doRecordOperation(ds, s));
    assertEquals("recDel", s.imRequest.getVal("refreshType"));
    // The database still holds only "old" after Add and Del; the changes reach it on save, after
    // which two rows remain, the greatest ADD_TEXT being "y".
    assertEquals("1 old", count("STUDY_ID = ?", s2));
    ds.getEntry().save();
    assertEquals("2 y", count("STUDY_ID = ?", s2));
    assertEquals("0 null", count("ADD_TEXT = ?", "old"));
    // a record without a parent is deleted too
    s = TestEnv.session(TestEnv.request("cOp", "RecordDel__FFP_study_" + s2 + "_study"));
    assertTrue(RecordButtonMacro.doRecordOperation(ds, s));
    assertTrue(ds.getEntry().getRoot().isDeleted());
    // a new study: the added record gets the study's generated ID
    s = TestEnv.session(TestEnv.request());
    // A null id makes a new study; after save the added addendum's STUDY_ID must equal the study's
    // generated m_srowID.
    ds = new DBLayoutDataSource(s, new DBLDSEntry("study", null));
    html = LayoutCache.getSystemLayout(s, "report").getHtml("", "editonly", ds, "");
    s = TestEnv.session(TestEnv.request("cOp", button(html, "Add")));
    assertTrue(RecordButtonMacro.doRecordOperation(ds, s));
    ds.getEntry().getRoot().getChildList("addendum").get(0).setValue("add_text", "new");
    ds.getEntry().save();
    assertEquals("1 new", count("STUDY_ID = ?", ds.getEntry().getRoot().m_srowID));
  }

  @Test
  void refreshingField() throws Exception {
    ArrayList<LayoutPart> macros = new ArrayList<>();
    // Parses the signature into the macros list; inputLength reaches the input as size, as in
    // IMType.input, and refresh="true" adds the onChange script.
    Macro.getMacro("<macro name=\"GenericDBInput\" content=\"study_acc_no\" refresh=\"true\" inputLength=\"5\"/>", macros, new LayoutRoot("report"));
    IMSession s = TestEnv.session(TestEnv.request());
    String html = macros.get(0).getHtml("", "editonly", new ReportDataSource(s, new DBLDSEntry("study", study)), "");
    assertTrue(html.contains("size=\"5\" onChange=\"javascript:refresh(self.document.saveForm, this);\""), html);
  }

  static String error(String signature) {
    // Returns the message of the IMException thrown while parsing the signature, with no layout
    // root.
    return assertThrows(IMException.class, () -> Macro.getMacro(signature, new ArrayList(), null)).getMessage();
  }

  @Test
  void propertyErrors() {
    assertTrue(error("<macro name=\"GenericDBInput\" id=\"g1\"/>").startsWith("Required property \"content\" missing in mellevex.layout.macro.input.GenericDBInputMacro g1!"));
    // The expected messages show the split: "acc_no" is reported as unknown colid "no", and
    // "addendum_acc_no" as table addendum with colid acc_no.
    assertTrue(error("<macro name=\"GenericDBInput\" content=\"acc_no\"/>").startsWith("Unknown colid \"no\""));
    assertTrue(error("<macro name=\"GenericDBInput\" content=\"addendum_acc_no\"/>").startsWith("Invalid tablename \"addendum\" for colid \"acc_no\" (valid ones are study)"));
    assertTrue(error("<macro name=\"RecordButton\" table=\"addendum\" oper=\"Edit\"/>").contains("invalid value (Edit)"));
    // A name starting with "qi_" and one with an empty id both decompose to null.
    assertNull(DBLayoutDataSource.decomposeFormInputName("qi__FFP_study_1_acc_no"));
    assertNull(DBLayoutDataSource.decomposeFormInputName("_FFP_study__acc_no"));
    IMSession s = TestEnv.session(TestEnv.request("cOp", "RecordAdd_qi__FFP_study_1_addendum"));
    // With no data source and a "qi_" name the operation reports false.
    assertFalse(RecordButtonMacro.doRecordOperation(null, s));
  }

  @Test
  void mandatoryCheckedPerRecord() throws Exception {
    String s3 = TestEnv.insert("insert into study (ACC_NO) values (?)", "C");
    // Authors admin, null and "" make three addenda; the two empty ones give one error each, hence
    // "[Author, Author]".
    for (String author : new String[] { "admin", null, "" }) TestEnv.insert("insert into addendum (STUDY_ID, AUTHOR) values (?, ?)", s3, author);
    IMSession s = TestEnv.session(TestEnv.request());
    LayoutRoot root = LayoutCache.getSystemLayout(s, "report");
    ArrayList<String> errors = new ArrayList<>();
    DefaultValidator v = new DefaultValidator() {
      protected void preValidate() { setMandatory(new FieldPointer("addendum", "author"), true); }
      public void addMandatoryError(String field) { errors.add(field); }
    };
    try {
      v.init(new ReportDataSource(s, new DBLDSEntry("study", s3)), root);
      v.startValidation();
    } finally {
      // The root comes from LayoutCache and is shared with the other tests, so its validator is
      // reset even when validation throws.
      root.setValidator(null);
    }
    assertEquals("[Author, Author]", errors.toString());
  }

  @Test
  void layoutFromConfFirstReadAgainWhenChanged() throws Exception {
    IMSession s = TestEnv.session(TestEnv.request());
    Path f = TestEnv.VAR.resolve("conf/layouts/schPrint/studyReport.xml");
    Files.createDirectories(f.getParent());
    try {
      for (int i = 1; i < 3; i++) {
        Files.writeString(f, "<layout table=\"study\"><part label=\"P" + i + "\"/></layout>");
        // Distinct times of 1,000,000 and 2,000,000 ms let the cache see the change even when both
        // writes land in the same clock tick.
        f.toFile().setLastModified(1000000L * i);
        assertEquals("P" + i, LayoutCache.getLayout(s, "schPrint", "studyReport").m_children.get(0).getProperty("label"));
      }
      // A file naming an unknown macro makes getLayout throw, naming the macro.
      Files.writeString(f, "<layout><macro name=\"Nope\"/></layout>");
      assertTrue(assertThrows(IMException.class, () -> LayoutCache.getLayout(s, "schPrint", "studyReport")).getMessage().contains("unknown macro \"Nope\""));
    } finally {
      Files.delete(f);
    }
    // With the conf file deleted, the layout found has four top-level parts, not the single part
    // of the file.
    assertEquals(4, LayoutCache.getLayout(s, "schPrint", "studyReport").m_children.size());
    // An unknown layout name gives null rather than an exception.
    assertNull(LayoutCache.getLayout(s, "schPrint", "none"));
  }
}
