/*
 * Exercises validator choice, mandatory-field checks and record iteration against the test
 * database. compile writes a Java source that subclasses DefaultValidator, compiles it with the
 * system Java compiler into the report validator directory, and tests then register it for a user
 * or for "@system" with setUserValidatorName. Registrations and the validator cached on the system
 * report layout outlive a single test, so cleanUp clears both after each one.
 */
package mellevex.layout.validator;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.*;
import mellevex.layout.macro.input.InputMacro;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ValidatorTest {

  /**
   * Inserts a study row with the given accession number and a fixed study time, and returns what
   * TestEnv.insert returns; the tests pass that to DBLDSEntry as the row key.
   */
  static String study(String accNo) throws Exception {
    return TestEnv.insert("insert into study (ACC_NO, STUDY_TIME) values (?, '1200')", accNo);
  }

  /** compiles a user validator extending DefaultValidator into the report validators folder */
  static void compile(String name, String preValidate) throws Exception {
    // TestEnv.init runs before the validator paths are resolved, so compile can be called as the
    // first step of a test.
    TestEnv.init();
    Path src = Path.of(Validator.getValidatorSourceFileName("report", name));
    Files.writeString(src, "package mellevex.layout.validator; import mellevex.layout.datasource.FieldPointer;"
        + " public class " + name + " extends DefaultValidator { protected void preValidate() {" + preValidate + "} }");
    // The classpath given to javac is where Validator was loaded from, so the generated source can
    // resolve DefaultValidator and FieldPointer; the exit code is asserted to be 0, so a broken
    // preValidate body fails the test here.
    String cp = Path.of(Validator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", cp, "-d", Validator.getBaseValidatorDir("report"), src.toString()));
  }

  /**
   * Returns the style class of the first InputMacro child bound to study.colid; get() throws if no
   * such macro exists, which fails the test.
   */
  static String styleClass(LayoutRoot root, String colid) {
    return root.m_children.stream().filter(p -> p instanceof InputMacro && ((InputMacro) p)
        .getFieldPointer().equals(new FieldPointer("study", colid))).findFirst().get().getStyleClass("");
  }

  @AfterEach
  void cleanUp() throws Exception {
    // Both registrations are cleared, and the layout's validator is set to null, because
    // LayoutCache returns the same layout and would otherwise keep the last compiled validator for
    // the next test.
    Validator.clearUserValidatorName("report", "admin");
    Validator.clearUserValidatorName("report", "@system");
    IMSession s = TestEnv.session(null);
    LayoutCache.getSystemLayout(s, "report").setValidator(null);
  }

  @Test
  void validationOnSaveWithMandatoryFields() throws Exception {
    IMSession s = TestEnv.session(TestEnv.request());
    DBLDSEntry entry = new DBLDSEntry("study", study("A1"));
    LayoutDataSource ds = new ReportDataSource(s, entry);
    // With no validator registered, validation passes and leaves validatorMessage unset.
    assertTrue(Validator.doValidation(s, "report", ds, "/scheduler/layout", "BAR"));
    assertNull(s.imRequest.getVal("validatorMessage"));

    // acc_no is set mandatory with true and study_time with false; the assertions below show that
    // true gives a blocking error and false gives a warning.
    compile("MandVld", "setMandatory(new FieldPointer(\"study\", \"acc_no\"), true);"
        + " setMandatory(new FieldPointer(\"study\", \"study_time\"), false);");
    Validator.setUserValidatorName("report", "admin", "MandVld");
    // With both fields blank, both rules fire; the message leaves out "BAR", while the
    // warning-only message checked below includes it.
    entry.getRoot().setValue("acc_no", "");
    entry.getRoot().setValue("study_time", "");
    assertFalse(Validator.doValidation(s, "report", ds, "/scheduler/layout", "BAR"));
    String msg = s.imRequest.getVal("validatorMessage");
    assertTrue(msg.contains("Accession number") && msg.contains("must not be empty"), msg);
    assertFalse(msg.contains("BAR"));
    // Validation installs the chosen validator on the cached system layout and sets style classes
    // on the matching input macros.
    LayoutRoot root = LayoutCache.getSystemLayout(s, "report");
    assertEquals("MandVld", root.getValidator().getClass().getSimpleName());
    assertEquals("LayoutInputMandatoryError", styleClass(root, "acc_no"));
    assertEquals("LayoutInputMandatoryWarning", styleClass(root, "study_time"));

    // Once acc_no is filled, only the study_time warning remains; it still fails validation until
    // the cIgnoreWarns property is "true".
    entry.getRoot().setValue("acc_no", "A1");
    assertFalse(Validator.doValidation(s, "report", ds, "/scheduler/layout", "BAR"));
    msg = s.imRequest.getVal("validatorMessage");
    assertTrue(msg.contains("Study time") && msg.contains("should not be empty") && msg.contains("BAR"), msg);
    s.imRequest.setProperty("cIgnoreWarns", "true");
    assertTrue(Validator.doValidation(s, "report", ds, "/scheduler/layout", "BAR"));
  }

  @Test
  void validatorChoice() throws Exception {
    compile("UserVld", "");
    compile("SysVld", "");
    LayoutRoot root = LayoutCache.getSystemLayout(TestEnv.session(null), "report");
    LayoutDataSource ds = new ReportDataSource(TestEnv.session(null), new DBLDSEntry("study", study("A2")));
    // Each row is an acting user and the validator class expected for that user. Registrations
    // pile up as the loop runs: case 0 has none, case 1 adds the @system one, and case 2 adds
    // admin's. After that, an empty acting user and "../users" both get UserVld, and "nobody" gets
    // SysVld.
    String[][] cases = { // acting user, expected validator
        { "", "DefaultValidator" }, { "", "SysVld" }, { "", "UserVld" },
        { "nobody", "SysVld" }, { "../users", "UserVld" } };
    for (int i = 0; i < cases.length; i++) {
      if (i == 1) Validator.setUserValidatorName("report", "@system", "SysVld");
      if (i == 2) Validator.setUserValidatorName("report", "admin", "UserVld");
      IMSession s = TestEnv.session(TestEnv.request("cActingUser", cases[i][0]));
      assertEquals(cases[i][1], Validator.getValidator(s, ds, root).getClass().getSimpleName(), "case " + i);
    }
    // Once admin's name is cleared, the getter returns an empty string, not null, and the lookup
    // falls back to the @system validator.
    Validator.clearUserValidatorName("report", "admin");
    assertEquals("", Validator.getUserValidatorName("report", "admin"));
    assertEquals("SysVld", Validator.getValidator(TestEnv.session(null), ds, root).getClass().getSimpleName());
  }

  @Test
  void recordIterator() throws Exception {
    IMSession s = TestEnv.session(null);
    DBLDSEntry entry = new DBLDSEntry("study", study("A3"));
    // A DBLayoutDataSource yields a DBValidator, whose iterators walk the entry's records by table
    // name; no addendum exists yet, so next() is false at once.
    DBValidator v = (DBValidator) Validator.getValidator(s, new DBLayoutDataSource(s, entry), LayoutCache.getSystemLayout(s, "report"));
    assertFalse(v.getIterator("addendum").next());

    // A top-level iterator has no parent, and next() must be called before values are read.
    // setValue changes the value seen through both the iterator and the validator, while
    // getDBValue still returns the stored "A3".
    RecordIterator it = v.getIterator("study");
    assertNull(it.getParent());
    assertTrue(it.next());
    assertEquals("A3", it.getValue("acc_no"));
    it.setValue("acc_no", "X3");
    assertEquals("X3", it.getValue("acc_no"));
    assertEquals("X3", v.getValue("acc_no"));
    assertEquals("A3", it.getDBValue("acc_no"));
    assertFalse(it.getIterator("addendum").next());

    // An addendum added under the root shows up in a child iterator created afterwards. Its
    // study_id equals the root's m_srowID, getDBValue is null because the record is not stored,
    // and the unset author reads null.
    entry.addRecord("addendum", entry.getRoot()).setValue("add_text", "T");
    RecordIterator child = it.getIterator("addendum");
    assertTrue(child.next());
    assertEquals("T", child.getValue("add_text"));
    assertEquals(entry.getRoot().m_srowID, child.getValue("study_id"));
    assertNull(child.getDBValue("add_text"));
    assertNull(child.getValue("author"));
    assertFalse(child.next());
    // The parent, cast back to RecordIterator, returns true on next() and reads the edited value
    // "X3"; it has no parent of its own.
    RecordIterator parent = (RecordIterator) child.getParent();
    assertTrue(parent.next());
    assertEquals("X3", parent.getValue("acc_no"));
    assertNull(parent.getParent());
    // A new top-level addendum iterator from the validator also finds the added record.
    assertTrue(v.getIterator("addendum").next());
  }
}
