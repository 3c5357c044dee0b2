/*
 * Drives the servlet over real HTTP. start boots the Jetty server on a free port and records the
 * base URL, and every test instance uses an HttpClient with a CookieManager, so the session cookie
 * carries form state from one get or post to the next. Form fields use the names the page renders,
 * such as qi__FFP_study_N1_acc_no paired with a qm_ field set to "1". sql reads the database
 * directly to check what a save stored, and jobs reads the spool directory whose file count the
 * print test tracks. Server and database state persist across tests, so counts are compared with
 * values read at the start.
 */
package mellevex.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.validator.Validator;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The running server, asked as a browser asks. */
class SchedulerServletTest {
  static Server server;
  static String base;
  /**
   * An instance field, so under JUnit's default per-method lifecycle each test gets a fresh cookie
   * store and its own session.
   */
  HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeAll
  static void start() throws Exception {
    TestEnv.init();
    // PRINTCOMMAND is set before the server starts, so printing runs the lpr stub under stubs;
    // printButtons later sets it to "false" and back to check what happens when the command writes
    // no job.
    System.setProperty("PRINTCOMMAND", Path.of("stubs/lpr").toAbsolutePath().toString());
    // Port 0 lets the operating system pick a free port; the real port is read back from the first
    // connector.
    server = SchedulerServlet.start(0);
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/scheduler/";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  String get(String query) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(base + query)).build(), BodyHandlers.ofString()).body();
  }

  /** posts the form saveForm with cOp and the name/value pairs */
  String post(String op, String... pairs) throws Exception {
    // pairs alternate name and value. Values are URL-encoded but names are sent as given, and the
    // body always goes to the layout endpoint as a form POST; an odd count throws
    // ArrayIndexOutOfBoundsException.
    StringBuilder b = new StringBuilder("cOp=" + op);
    for (int i = 0; i < pairs.length; i += 2) b.append("&" + pairs[i] + "=" + URLEncoder.encode(pairs[i + 1], "UTF-8"));
    return http.send(HttpRequest.newBuilder(URI.create(base + "layout")).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(b.toString())).build(), BodyHandlers.ofString()).body();
  }

  static String sql(String query, String... values) throws Exception {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
    // Binds each value as a string parameter in order, and returns the first column of the first
    // row, or null when no row matches.
    for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
    ResultSet rs = ps.executeQuery();
    return rs.next() ? rs.getString(1) : null;
  }

  static String patient(String name, String sex) throws Exception {
    // Returns what TestEnv.insert returns, which the tests use as pat_id.
    return TestEnv.insert("insert into patient (PAT_NAME, PAT_SEX) values (?, ?)", name, sex);
  }

  @Test
  void reportIsSavedReopenedAndCreatedNew() throws Exception {
    String pid = patient("Doe^John", "M");
    // The new report page offers a RecordAdd button for addendums of study row N1; posting that op
    // lets the form below carry fields for addendum row N2.
    assertTrue(get("layout?cLayoutType=report").contains("'RecordAdd__FFP_study_N1_addendum'"));
    post("RecordAdd__FFP_study_N1_addendum");
    String s = "_FFP_study_N1_", a = "_FFP_addendum_N2_";
    // Alternating name/value pairs; index 11 holds the value of qi_…study_time_hr, first "25".
    // pat_id uses a qe_ prefix, and every addendum field except add_text is sent without a prefix.
    String[] form = { "qe_" + s + "pat_id", pid, "qi_" + s + "acc_no", "ACC1", "qm_" + s + "acc_no", "1",
        "qi_" + s + "study_time_mi", "30", "qm_" + s + "study_time", "1", "qi_" + s + "study_time_hr", "25",
        a + "author", "admin", a + "normality", "NORMAL", a + "statid", "CREATED", "qi_" + a + "add_text", "Findings", "qm_" + a + "add_text", "1" };
    // An invalid hour rejects the whole save: the page reports it and no ACC1 row exists. Once
    // index 11 becomes "10", the save stores STUDY_TIME 1030 from hour 10 and minute 30, and
    // stores the addendum under the new STUDY_ID.
    assertTrue(post("Save", form).contains("Invalid hour: 25"));
    assertNull(sql("select STUDY_ID from study where ACC_NO = 'ACC1'"));
    form[11] = "10";
    post("Save", form);
    String id = sql("select STUDY_ID from study where ACC_NO = 'ACC1' and STUDY_TIME = '1030' and PAT_ID = ?", pid);
    assertEquals("Findings", sql("select ADD_TEXT from addendum where AUTHOR = 'admin' and NORMALITY = 'NORMAL' and STUDY_ID = ?", id));

    // Reopening with cID renders the stored values, including the patient name reached through
    // pat_id.
    String page = get("layout?cLayoutType=report&cID=" + id);
    assertTrue(page.contains("value=\"ACC1\"") && page.contains("value=\"Doe^John\"") && page.contains("value=\"Findings\""), page);
    // Field names now carry the real id in place of N1, so SaveAndCreateNew updates that row and
    // returns an empty form for a new study N1.
    page = post("SaveAndCreateNew", "qi__FFP_study_" + id + "_acc_no", "ACC2", "qm__FFP_study_" + id + "_acc_no", "1");
    assertEquals("ACC2", sql("select ACC_NO from study where STUDY_ID = ?", id));
    assertTrue(page.contains("name=\"qi__FFP_study_N1_acc_no\" value=\"\"") && !page.contains("ACC2"), page);
    // SaveNewPatient stores the pending study (exactly one ACC3 row) and switches to a patient
    // form, shown by its title and its patient N1 name field.
    page = post("SaveNewPatient", "qi__FFP_study_N1_acc_no", "ACC3", "qm__FFP_study_N1_acc_no", "1");
    assertTrue(page.contains("name=\"qi__FFP_patient_N1_pat_name\"") && page.contains("<title>patient</title>"), page);
    assertEquals("1", sql("select count(*) from study where ACC_NO = 'ACC3'"));
  }

  @Test
  void failingValidationSavesNothing() throws Exception {
    // Compiles and registers StartVld for @system with acc_no mandatory; the finally block removes
    // the registration and clears the cached layout validator so later tests start without it.
    Path src = Path.of(Validator.getValidatorSourceFileName("report", "StartVld"));
    Files.writeString(src, "package mellevex.layout.validator; public class StartVld extends DefaultValidator { protected void preValidate() {"
        + " setMandatory(new mellevex.layout.datasource.FieldPointer(\"study\", \"acc_no\"), true); } }");
    String cp = Path.of(Validator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", Validator.getBaseValidatorDir("report"), src.toString()));
    Validator.setUserValidatorName("report", "@system", "StartVld");
    try {
      String count = sql("select count(*) from study");
      // The mandatory-error style is already on the first GET, before any save.
      assertTrue(get("layout?cLayoutType=report").contains("class=\"LayoutInputMandatoryError\""));
      // Only the hour is posted, so acc_no is empty; the page shows the HTML-escaped error and the
      // study count stays the same.
      String page = post("Save", "qi__FFP_study_N1_study_time_hr", "11", "qm__FFP_study_N1_study_time", "1");
      assertTrue(page.contains("The field &quot;Accession number&quot; must not be empty."), page);
      assertEquals(count, sql("select count(*) from study"));
    } finally {
      Validator.clearUserValidatorName("report", "@system");
      LayoutCache.getSystemLayout(TestEnv.session(null), "report").setValidator(null);
    }
  }

  @Test
  void popupListsPatients() throws Exception {
    String jane = patient("Roe^Jane", "F");
    patient("Poe^Max", "M");
    // Takes the popup URL from the first IMpopup call on the report page. %253D decodes to %3D and
    // then to "=", so two decodings give pat_sex=F, which must keep only the F patient.
    Matcher m = Pattern.compile("IMpopup\\('/scheduler/([^']*)'").matcher(get("layout?cLayoutType=report"));
    assertTrue(m.find());
    String page = get(m.group(1) + "&cAdjustQuery=pat_sex%253DF");
    assertTrue(page.contains("selectValue(&#39;study_N1_pat_id&#39;, &#39;" + jane + "&#39;, &#39;Roe^Jane&#39;, false)"), page);
    assertFalse(page.contains("Poe^Max"));
    // The filter "poe" matches "Poe^Max" regardless of case, and the page keeps its cFilter input.
    page = get(m.group(1) + "&cFilter=poe");
    assertTrue(page.contains("Poe^Max") && !page.contains("Roe^Jane") && page.contains("name=cFilter"));
    // Asking for a field that the table does not have returns a "no field of table" message.
    assertTrue(get("valueSelectorPopupTable.jsp?cTable=ACCESSTBL&cIDField=pat_id&cInputID=x").contains("no field of table"));
  }

  static String[] jobs() throws Exception {
    // Returns the text of each spool file, or an empty array before the directory exists; a file
    // that can't be read gives "" but is still counted.
    Path spool = TestEnv.VAR.resolve("spool");
    if (!Files.isDirectory(spool)) return new String[0];
    try (Stream<Path> files = Files.list(spool)) {
      return files.map(f -> { try { return Files.readString(f); } catch (Exception e) { return ""; } }).toArray(String[]::new);
    }
  }

  @Test
  void printButtons() throws Exception {
    // Writes a system layout for a new layout type, printtest, with one acc_no input and five
    // PrintButton macros; notice.html under admin holds the static text later printed on the
    // server.
    Path layouts = Files.createDirectories(TestEnv.VAR.resolve("conf/layouts/printtest"));
    Files.writeString(layouts.resolve("system.xml"), "<layout table=\"study\"><macro name=\"GenericDBInput\" content=\"study_acc_no\"/>"
        + "<macro name=\"PrintButton\" printtype=\"server\" contenttype=\"dynamic\" filename=\"studyReport\" automatic=\"yes\" dependingcolids=\"acc_no\"/>"
        + "<macro name=\"PrintButton\" printtype=\"client&amp;server\" contenttype=\"dynamic\" filename=\"studyReport\" dependingcolids=\"acc_no\"/>"
        + "<macro name=\"PrintButton\" printtype=\"server\" contenttype=\"static\" filename=\"notice.html\"/>"
        + "<macro name=\"PrintButton\" printtype=\"client\" contenttype=\"static\" filename=\"gone.html\"/>"
        + "<macro name=\"PrintButton\" printtype=\"client\" contenttype=\"dynamic\" filename=\"gone\"/></layout>");
    Files.writeString(Files.createDirectories(TestEnv.VAR.resolve("admin")).resolve("notice.html"), "<p>Notice 42</p>");
    int n = jobs().length;
    String acc = "qi__FFP_study_N1_acc_no", mark = "qm__FFP_study_N1_acc_no";

    String page = get("layout?cLayoutType=printtest");
    assertTrue(page.contains("Waiting for Data") && page.contains("printWorkstation.d.gif") && page.contains("printServer.d.gif"));
    // Splitting into three pieces means "Not Present" occurs twice inside the page.
    assertEquals(3, page.split("Not Present").length);
    // Filling acc_no makes the automatic server print run once, adding a single job that contains
    // P-77. A second Refresh reports "Already printed" and adds no job.
    page = post("Refresh", acc, "P-77", mark, "1");
    assertTrue(page.contains("Printing on Server Done") && page.contains("'Print','client','studyReport','no'") && page.contains("'Print','server','studyReport','no'"));
    assertEquals(n + 1, jobs().length);
    assertTrue(String.join("", jobs()).contains("P-77"));
    page = post("Refresh");
    assertTrue(page.contains("Already printed"));
    assertEquals(n + 1, jobs().length);
    // A client Print post returns a page that calls window.print() and contains P-77.
    assertTrue(post("Print", "cPrintType", "client", "cFileName", "studyReport").matches("(?s).*window.print\\(\\).*P-77.*"));

    // Follows the printServer URL from the last Refresh page; it prints the static notice on the
    // server as the second job.
    Matcher m = Pattern.compile("window.open\\('/scheduler/(printServer[^']*)'").matcher(page);
    assertTrue(m.find());
    assertTrue(get(m.group(1)).contains("Printing on Server Done"));
    assertEquals(n + 2, jobs().length);
    assertTrue(String.join("", jobs()).contains("Notice 42"));

    // With the command "false", a fresh form filled with P-78 adds no job. Once the stub is back,
    // a bare Refresh prints P-78, so the automatic print is tried again.
    System.setProperty("PRINTCOMMAND", "false");
    get("layout?cLayoutType=printtest");
    post("Refresh", acc, "P-78", mark, "1");
    assertEquals(n + 2, jobs().length);
    System.setProperty("PRINTCOMMAND", Path.of("stubs/lpr").toAbsolutePath().toString());
    assertTrue(post("Refresh").contains("Printing on Server Done"));
    assertEquals(n + 3, jobs().length);
    assertTrue(String.join("", jobs()).contains("P-78"));
  }
}
