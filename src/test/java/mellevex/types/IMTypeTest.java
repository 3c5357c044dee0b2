/*
 * Checks the IMType registry, looked up by type code and by column id, and how several types
 * render and parse values. roundTrip renders a field with inputField, collects the name and value
 * of each INPUT as a browser would submit them, and feeds them back through convertNewValue, so
 * inputField and convertNewValue are tested together. Other tests cover time parsing, comparison
 * and the format read from timeformat.cfg, flag display, person names, status selects, and
 * settings read from normality.cfg under TestEnv.VAR.
 */
package mellevex.types;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.when;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.filters.*;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.date.IMTypeTM;
import mellevex.types.enumeration.*;
import mellevex.types.flag.IMTypeur;
import mellevex.types.string.IMTypePN;

import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.*;

class IMTypeTest {
  /**
   * inputField adds qi_ and qm_ prefixes to this field id.
   */
  static final String F = "_FFP_study_1_study_time";

  @BeforeAll static void init() { TestEnv.init(); }

  /**
   * Builds a session on a mocked request with the given URI and sets regRights; rightsInput shows
   * that both change the output.
   */
  static IMSession session(String rights, String uri) {
    HttpServletRequest r = TestEnv.request();
    when(r.getRequestURI()).thenReturn(uri);
    IMSession s = TestEnv.session(r);
    s.regRights = rights;
    return s;
  }

  static String attr(String tag, String a) {
    // The leading space keeps a name like "value" from matching the end of a longer attribute
    // name; only double-quoted values are read, and "" is returned when the attribute is absent.
    Matcher m = Pattern.compile(" " + a + "=\"([^\"]*)\"").matcher(tag);
    return m.find() ? m.group(1) : "";
  }

  /** What inputField writes, submitted as a browser would, read back by convertNewValue. */
  static String roundTrip(String vr, String value, String untick) throws Exception {
    IMType t = IMType.getTypeFor(vr);
    String html = t.inputField(F, value, new Properties(), IMFieldManager.DEFAULTFIELDMANAGER, false, session("AR", "/scheduler/layout"));
    assertTrue(html.contains("name=\"qm_" + F + "\""), html);
    List<String> pairs = new ArrayList<>();
    Matcher m = Pattern.compile("<INPUT ([^>]*)>").matcher(html);
    while (m.find()) {
      String tag = m.group(1);
      // A checkbox is submitted only if CHECKED, not DISABLED and untick is null, while other
      // inputs always are; so any non-null untick drops every checkbox, which for these types
      // reads back as "".
      if (tag.contains("checkbox") && (!tag.contains("CHECKED") || tag.contains("DISABLED") || untick != null)) continue;
      pairs.add(attr(tag, "name"));
      pairs.add(attr(tag, "value"));
    }
    return t.convertNewValue(TestEnv.request(pairs.toArray(new String[0])), F);
  }

  @Test void timeRoundTrip() throws Exception {
    assertTrue(IMType.getTypeForColid("study_time") instanceof IMTypeTM);
    assertEquals("093000", roundTrip("TM", "093000", null));
  }

  @Test void weekdayRoundTrip() throws Exception {
    assertEquals("135", roundTrip("od", "135", null));
    assertEquals("", roundTrip("od", "135", "none"));
  }

  @Test void rightsRoundTrip() throws Exception {
    assertEquals("AE", roundTrip("ur", "AE", null));
    assertEquals("", roundTrip("ur", "AE", "none"));
  }

  @Test void registryAndPlainType() throws Exception {
    assertSame(IMType.getTypeFor("PN"), IMType.getTypeForColid("author"));
    assertTrue(IMType.getTypeForColid("normality") instanceof IMTypeni);
    assertTrue(IMType.getTypeForColid("statid") instanceof IMTypesi);
    // acc_no has no specific type and maps to plain IMType; the registry returns the same instance
    // for "PN" and author.
    assertEquals(IMType.class, IMType.getTypeForColid("acc_no").getClass());
    assertEquals("a&lt;b", IMType.getTypeFor("SH").display("a<b"));
    Properties p = new Properties();
    p.setProperty("inputLength", "8");
    p.setProperty("maxValueLength", "16");
    p.setProperty("onChangeUrl", "javascript:refresh(this);");
    // inputLength, maxValueLength and onChangeUrl become size, maxlength and onChange, the value
    // is HTML-escaped, and a hidden qm_ field with value 1 follows.
    assertEquals("<INPUT type=\"text\" name=\"qi_x\" value=\"a&quot;\" size=\"8\" maxlength=\"16\" onChange=\"javascript:refresh(this);\">"
        + "<INPUT type=\"hidden\" name=\"qm_x\" value=\"1\">",
        IMType.getTypeFor("LT").inputField("x", "a\"", p, IMFieldManager.DEFAULTFIELDMANAGER, false, null));
    assertEquals("A 1", IMType.getTypeFor("SH").convertNewValue(TestEnv.request("qi_x", "A 1"), "x"));
    // A missing hr parameter reads as "" rather than null.
    assertEquals("", IMType.getParameterValue(TestEnv.request(), "x", "hr"));
  }

  @Test void timeRules() throws Exception {
    IMTypeTM tm = (IMTypeTM) IMType.getTypeFor("TM");
    // Every bad part is reported in one message, one per line, before the throw; the seconds value
    // shows up padded as "0x".
    IMException e = assertThrows(IMException.class, () -> tm.convertNewValue(
        TestEnv.request("qi_f_hr", "24", "qi_f_mi", "60", "qi_f_sc", "x"), "f"));
    assertEquals("Invalid hour: 24\nInvalid minute: 60\nInvalid seconds: 0x\n", e.getMessage());
    // Missing trailing parts are dropped, so hour 9 and minute 3 give "0903"; when only seconds
    // are given, the earlier parts are filled with "00", giving "000005".
    assertEquals("0903", tm.convertNewValue(TestEnv.request("qi_f_hr", "9", "qi_f_mi", "3"), "f"));
    assertEquals("000005", tm.convertNewValue(TestEnv.request("qi_f_sc", "5"), "f"));
    // One digit is padded to two, three digits are cut to two, empty stays empty with false, and
    // with true null becomes "00".
    assertEquals("07", IMTypeTM.checkAndFill("7", "00", false));
    assertEquals("12", IMTypeTM.checkAndFill("123", "00", false));
    assertEquals("", IMTypeTM.checkAndFill("", "11", false));
    assertEquals("00", IMTypeTM.checkAndFill(null, "1", true));
    // null sorts before any value. The results match comparing only up to the shorter length: "12"
    // equals "1200001", and "0930" sorts before "10".
    assertEquals(0, IMTypeTM.compare(null, null));
    assertTrue(IMTypeTM.compare(null, "00") < 0 && IMTypeTM.compare("00", null) > 0);
    assertEquals(0, IMTypeTM.compare("12", "1200001"));
    assertTrue(IMTypeTM.compare("0930", "10") < 0);
  }

  @Test void timeFormat() throws Exception {
    String home = System.getProperty("user.home");
    Path conf = Files.createDirectories(TestEnv.VAR.resolve("home/var/conf"));
    // user.home is redirected so readFormat finds timeformat.cfg under TestEnv.VAR, and it is
    // restored in finally. readFormat must be called after each write, and each new IMTypeTM then
    // uses the format read last.
    System.setProperty("user.home", TestEnv.VAR.resolve("home").toString());
    try {
      String[][] cases = {{"1234", "", ""}, {"12345", "09:30", "<INPUT type=\"hidden\" name=\"t_sc\""},
          {"12345678", "09:30:15", "<INPUT type=\"text\" name=\"t_sc\""}};
      for (String[] c : cases) {
        Files.writeString(conf.resolve("timeformat.cfg"), c[0]);
        IMTypeTM.readFormat();
        IMTypeTM tm = new IMTypeTM();
        assertEquals(c[1], tm.displayText("093015"));
        assertTrue(tm.input("t", "093015", false, null, null).contains(c[2]));
      }
      // displayReport gives "09:30" under the last format, although displayText there gave
      // "09:30:15"; null gives "".
      assertEquals("09:30", ((IMTypeTM) IMType.getTypeFor("TM")).displayReport("093015"));
      assertEquals("", new IMTypeTM().displayReport(null));
    } finally {
      System.setProperty("user.home", home);
    }
  }

  @Test void flagDisplay() {
    IMType od = IMType.getTypeFor("od");
    // display joins the recognised characters with " ; " and skips "x"; displayLongText puts one
    // name per line.
    assertEquals("Mon ; Sun", od.display("1x7"));
    assertEquals("Mon\nSun", ((mellevex.types.flag.IMTypeod) od).displayLongText("17"));
    IMTypeur ur = (IMTypeur) IMType.getTypeFor("ur");
    // display turns "@" into "X", displayLongText skips "?" and returns "" for null, and getFilter
    // picks a different filter class for -20 and -2.
    assertEquals("AEX", ur.display("AE@"));
    assertEquals("Admin\nEdit", ur.displayLongText("AE?"));
    assertEquals("", ur.displayLongText(null));
    assertEquals("ASBQDEFORTPH@", IMTypeur.fullRight());
    assertEquals(IMFilterSearch.class, ur.getFilter(-20).getClass());
    assertEquals(IMFilterSearchSelect.class, ur.getFilter(-2).getClass());
  }

  @Test void rightsInput() throws Exception {
    IMType ur = IMType.getTypeFor("ur");
    // With rights "AR" on /scheduler/layout, the output has the checker script, a checked and
    // disabled A, and no "@" box. Rights "X" on "/x" get the "@" box, and "@" on
    // /admin/chgroup.jsp gets plain checkboxes with no script.
    String h = ur.input("r", "gA", false, session("AR", "/scheduler/layout"), null);
    assertTrue(h.contains("id=\"checker\"") && h.contains("value=\"A\" CHECKED DISABLED") && h.contains("function change()"));
    assertFalse(h.contains("value=\"@\""));
    assertTrue(ur.input("r", "", false, session("X", "/x"), null).contains("value=\"@\""));
    h = ur.input("r", "A", false, session("@", "/admin/chgroup.jsp"), null);
    assertFalse(h.contains("checker") || h.contains("value=\"@\"") || h.contains("<script"));
    assertTrue(h.contains("value=\"A\" CHECKED>"));
  }

  @Test void personAndStatus() {
    IMTypePN pn = (IMTypePN) IMType.getTypeFor("PN");
    // Parts split on "^" become "last, first middle"; display also HTML-escapes the apostrophe.
    assertEquals("Doe, John Q", pn.displayOrdinaryText("Doe^John^Q"));
    assertEquals("Doe", pn.displayOrdinaryText("Doe"));
    assertEquals("", pn.displayOrdinaryText(null));
    assertEquals("O&#39;Neil, Ann", pn.display("O'Neil^Ann"));
    IMTypesi si = (IMTypesi) IMType.getTypeFor("si");
    // An unknown status falls back to CREATED. With flags true,false the select leaves out CREATED
    // and FINAL unless FINAL is the current value; with false,true both are listed.
    assertEquals("CREATED", si.getPBStatus("bogus"));
    assertEquals("FINAL", si.display("FINAL"));
    String s = si.input("st", "DICTATED", true, false);
    assertTrue(s.startsWith("<select name=\"st\">") && s.contains("\"DICTATED\" selected") && s.contains("PRELIMINARY"));
    assertFalse(s.contains("CREATED") || s.contains("FINAL"));
    s = si.input("st", "DICTATED", false, true);
    assertTrue(s.contains("CREATED") && s.contains("FINAL"));
    assertTrue(si.input("st", "FINAL", true, false).contains("\"FINAL\" selected"));
  }

  @Test void normalitySettings() throws Exception {
    // Defaults hold while no normality.cfg exists, and getNumeric is case-sensitive. Once the file
    // is written, the getters return its values with no reload call; it is deleted in finally so
    // later tests see the defaults again.
    assertTrue(IMTypeni.isNormalityShown() && IMTypeni.isNormalByDefault() && !IMTypeni.isUnknownNormal());
    assertEquals("Normal normal abnormal", IMTypeni.getNormalityLabel() + " " + IMTypeni.getNormalValue() + " " + IMTypeni.getAbnormalValue());
    assertEquals(1, IMTypeni.getNumeric("NORMAL"));
    assertEquals(2, IMTypeni.getNumeric("ABNORMAL"));
    assertEquals(0, IMTypeni.getNumeric("normal"));
    Path f = Files.createDirectories(TestEnv.VAR.resolve("conf/types")).resolve("normality.cfg");
    Files.writeString(f, "shown=false\nnormalByDefault=false\nunknownNormal=true\nlabel=OK\nnormalValue=fine\nabnormalValue=bad\n");
    try {
      assertFalse(IMTypeni.isNormalityShown() || IMTypeni.isNormalByDefault());
      assertTrue(IMTypeni.isUnknownNormal());
      assertEquals("OK fine bad", IMTypeni.getNormalityLabel() + " " + IMTypeni.getNormalValue() + " " + IMTypeni.getAbnormalValue());
    } finally {
      Files.delete(f);
    }
  }
}
