/*
 * Serves the scheduler pages from an embedded Jetty server: the layout form, print pages and a
 * value selector popup. doPost picks the page by path info and, holding the IMSession's lock,
 * stores the current request on it before building the page as one string. The layout page keeps
 * the layout type and the open DBLDSEntry in the HTTP session between requests: a GET without cOp
 * opens a record, later POSTs take the form values into it and then run the operation, and each
 * response re-renders the layout. The popup builds a parameterised query from colids it first
 * checks against the table.
 */
package mellevex.scheduler;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.button.RecordButtonMacro;
import mellevex.layout.validator.Validator;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * The pages under /scheduler/: the layout form, the print pages and the value selector popup.
 * Sign-in is a stand-in: the first request of an HTTP session names the user in cUser (default
 * admin), whose rights are read from ACCESSTBL.
 */
public class SchedulerServlet extends HttpServlet
{
  /**
   * Ends inside the title element, so each page appends its title text and closes the head itself.
   */
  private static final String HEAD = "<html><head><meta charset=\"UTF-8\"><script src=\"/scheduler.js\"></script>\n<style>\n"
    + ".LayoutInput { background: #ffffff; }\n.LayoutInputMandatoryWarning { background: #ffff99; }\n"
    + ".LayoutInputMandatoryError { background: #ff9999; }\n.Message { color: #cc0000; }\n"
    + "img[src^=\"/images/\"] { min-width: 18px; min-height: 18px; background: #c0c0c0; border: 1px solid #808080; }\n"
    + "</style><title>";

  public static void main(String[] args) throws Exception {
    // Reads the port from the PORT setting and blocks until the server stops.
    start(Integer.parseInt(IMEnv.getEnv("PORT"))).join();
  }

  /**
   * Starts Jetty on the port (0: a free one) with this servlet and the static files of /webapp.
   */
  public static Server start(int port) throws Exception {
    Server server = new Server(port);
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ctx.setContextPath("/");
    ctx.setBaseResource(Resource.newClassPathResource("/webapp"));
    // HTTP sessions, and with them the IMSession and the open entry, expire after 3600 seconds
    // without a request.
    ctx.getSessionHandler().setMaxInactiveInterval(3600);
    ctx.addServlet(SchedulerServlet.class, "/scheduler/*");
    ServletHolder files = new ServletHolder(DefaultServlet.class);
    files.setInitParameter("dirAllowed", "false");
    ctx.addServlet(files, "/");
    server.setHandler(ctx);
    server.start();
    return server;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // GET and POST share one path; layoutPage tells them apart by the request method.
    doPost(req, resp);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    req.setCharacterEncoding("UTF-8");
    resp.setContentType("text/html; charset=UTF-8");
    String page = req.getPathInfo();
    try {
      IMSession session = getIMSession(req);
      String html;
      // One IMSession is shared by all requests of an HTTP session, and request and imRequest are
      // overwritten per request, so the lock keeps a page from reading another request's fields;
      // the page is written out only after the lock is released.
      synchronized (session) {
        session.request = req;
        session.imRequest = new IMRequest(req);
        if ("/layout".equals(page)) html = layoutPage(session, req);
        else if ("/printStatic.jsp".equals(page)) html = printStaticPage(req);
        else if ("/printServer.jsp".equals(page)) html = printServerPage(session, req);
        else if ("/valueSelectorPopupTable.jsp".equals(page)) html = popupPage(req);
        else {
          // Unknown paths get a 404 and no body.
          resp.sendError(404);
          return;
        }
      }
      resp.getWriter().write(html);
    } catch (Exception e) {
      // IMExceptions are logged by message only, anything else with its stack trace; the client
      // gets status 500 and the encoded error text.
      Helper.ERRORLOG("SchedulerServlet " + page, (e instanceof IMException) ? e.getMessage() : Helper.throwable2String(e));
      resp.setStatus(500);
      resp.getWriter().write(HEAD + "Error</title></head><body class=Message>" + Helper.htmlEncode(Helper.toString(e)) + "</body></html>");
    }
  }

  /**
   * The IMSession of the HTTP session; the sign-in stand-in makes it on the first request.
   */
  private IMSession getIMSession(HttpServletRequest req) throws Exception {
    HttpSession hs = req.getSession();
    IMSession session = (IMSession) hs.getAttribute("IMSession");
    // cUser counts only on the first request of an HTTP session; later requests reuse the stored
    // IMSession, so another cUser has no effect until the session expires.
    if (session != null) return session;
    session = new IMSession(req);
    session.regID = (req.getParameter("cUser") == null) ? "admin" : req.getParameter("cUser");
    // The rights of all rows for the user are concatenated, null ones skipped: rows "AR" and null
    // give "AR".
    StringBuffer rights = new StringBuffer();
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select RIGHTS from " + IMEnv.getEnv("ACCESSTBL") + " where USERNAME = ?");
    ps.setString(1, session.regID);
    ResultSet rs = ps.executeQuery();
    while (rs.next()) if (rs.getString(1) != null) rights.append(rs.getString(1));
    rs.close();
    ps.close();
    session.regRights = rights.toString();
    // Stored as the strings "true" or "false": rights holding A grant admin, R grant approve.
    session.sessionVariables.setProperty("bAdminRight", "" + session.regRights.contains("A"));
    session.sessionVariables.setProperty("bApproveRight", "" + session.regRights.contains("R"));
    hs.setAttribute("IMSession", session);
    return session;
  }

  private static DBLayoutDataSource newDataSource(IMSession session, String layoutType, DBLDSEntry entry) {
    // Report layouts get ReportDataSource, which makes addendum fields read-only once the addendum
    // is saved as FINAL.
    if ("report".equals(LayoutPart.getShortLayoutType(layoutType))) return new ReportDataSource(session, entry);
    return new DBLayoutDataSource(session, entry);
  }

  /**
   * /scheduler/layout: a GET without cOp opens cLayoutType's record cID (none: a new one); a POST takes
   * the form's values into the entry of the HTTP session, then runs cOp.
   */
  private String layoutPage(IMSession session, HttpServletRequest req) throws Exception {
    HttpSession hs = req.getSession();
    String op = session.imRequest.getVal("cOp", "");
    String printKey = req.getParameter("cPrintEntry");
    // cPrintEntry takes precedence over every other parameter and prints a stored entry through a
    // plain DBLayoutDataSource, even for a report.
    if (printKey != null) {
      DBLDSEntry entry = AttachmentManager.m_printEntries.get(printKey);
      if (entry == null) throw new IMException("SchedulerServlet: no print entry " + printKey + "!");
      return printPage(session, new DBLayoutDataSource(session, entry));
    }
    String layoutType = (String) hs.getAttribute("layoutType");
    DBLDSEntry entry = (DBLDSEntry) hs.getAttribute("entry");
    // Only a GET without cOp opens a record; any POST, or a GET with cOp, works on the entry kept
    // in the HTTP session, and cLayoutType defaults to report.
    if (!"POST".equals(req.getMethod()) && "".equals(op)) {
      layoutType = session.imRequest.getVal("cLayoutType", "report");
      entry = newEntry(session, layoutType, req.getParameter("cID"));
    }
    // For example a POST before any record was opened in this session.
    if (entry == null) throw new IMException("SchedulerServlet: no record is open in this session!");
    String message = "";
    DBLayoutDataSource ds = newDataSource(session, layoutType, entry);
    // Conversion messages from the form values; a non-empty message blocks any Save operation
    // below.
    if ("POST".equals(req.getMethod())) message = takeValues(session, ds, entry.getRoot(), "");
    // Print runs after the values are taken, so the printout shows unsaved edits.
    if ("Print".equals(op)) return printPage(session, ds);
    if (op.startsWith("Record")) {
      RecordButtonMacro.doRecordOperation(ds, session);
    } else if (op.startsWith("Save") && "".equals(message)) {
      // The link sets cIgnoreWarns to true and resubmits the same operation; it is handed to
      // validation to be shown with warnings.
      String actionBar = "<a href=\"javascript:self.document.saveForm.cIgnoreWarns.value='true';doSubmit(self.document.saveForm,'" + Helper.htmlEncode(op) + "');\">Save anyway</a>";
      // The entry is saved only when validation passes; SaveAndCreateNew then opens a new record
      // of the same type, SaveNewPatient a new one of the patient layout.
      if (Validator.doValidation(session, layoutType, ds, "/scheduler/layout", actionBar)) {
        entry.save();
        if ("SaveAndCreateNew".equals(op)) entry = newEntry(session, layoutType, null);
        if ("SaveNewPatient".equals(op)) entry = newEntry(session, layoutType = "patient", null);
      }
    }
    // Stored after the operation so that the next request continues with the possibly replaced
    // entry and type.
    hs.setAttribute("layoutType", layoutType);
    hs.setAttribute("entry", entry);

    String mode = "view".equals(req.getParameter("cMode")) ? "viewonly" : "editonly";
    LayoutRoot root = LayoutCache.getSystemLayout(session, layoutType);
    // A fresh data source, since a save may have replaced the entry and the layout type.
    ds = newDataSource(session, layoutType, entry);
    Validator.getValidator(session, ds, root).doPreValidation();
    String layoutHtml = root.getHtml("", mode, ds, "/scheduler");
    StringBuffer buf = new StringBuffer(HEAD + Helper.htmlEncode(layoutType) + "</title></head><body>\n");
    // Set during validation, e.g. by DefaultValidator's doErrors or doWarnings; empty when no
    // validation ran.
    buf.append(session.imRequest.getVal("validatorMessage", ""));
    if (message.length() > 0) buf.append("<pre class=Message>" + Helper.htmlEncode(message) + "</pre>\n");
    buf.append("<form name=saveForm method=post action=\"/scheduler/layout\">\n");
    // Name and value pairs stepped by two; cLayoutType carries the current type, the others stay
    // empty until script sets them, as the Save anyway link does with cIgnoreWarns.
    String[] hidden = { "cOp", "", "cLayoutType", layoutType, "refreshingField", "", "cIgnoreWarns", "", "cPrintType", "", "cFileName", "", "cPreview", "" };
    for (int i = 0; i < hidden.length; i += 2) buf.append("<input type=hidden name=" + hidden[i] + " value=\"" + Helper.htmlEncode(hidden[i + 1]) + "\">\n");
    buf.append(layoutHtml);
    // The Save link is offered only in edit mode.
    if ("editonly".equals(mode)) buf.append("<p><a href=\"javascript:doSubmit(self.document.saveForm,'Save');\">Save</a></p>\n");
    buf.append("</form></body></html>\n");
    return buf.toString();
  }

  private static DBLDSEntry newEntry(IMSession session, String layoutType, String id) throws Exception {
    LayoutRoot root = LayoutCache.getSystemLayout(session, layoutType);
    if (root == null) throw new IMException("SchedulerServlet: no system layout of type " + layoutType + "!");
    // The record's table comes from the layout's table property; a missing or empty id becomes
    // null, which opens a new record.
    return new DBLDSEntry(root.getProperty("table"), ((id == null) || "".equals(id)) ? null : id);
  }

  /**
   * Takes the submitted values of the editable fields of the record and its children into the entry;
   * returns the messages of values that could not be converted.
   */
  private String takeValues(IMSession session, DBLayoutDataSource ds, DBLDSRecord rec, String message) {
    // The request stored on the session by doPost.
    HttpServletRequest req = session.request;
    // A deleted record's own fields are skipped, but its children are still visited below.
    if (!rec.isDeleted()) {
      // Must precede isEditable: ReportDataSource decides editability from the current addendum
      // record, so without this it would judge another record.
      ds.setCurrentRecord(rec);
      for (String colid : IMBaseFieldManager.getColids(rec.m_stable)) {
        if (!ds.isEditable(rec.m_stable, colid)) continue;
        String name = DBLayoutDataSource.composeFormInputName(new FieldInstancePointer(rec.m_stable, rec.m_srowID, colid));
        String value = req.getParameter(name);
        // Falls back to the qe_ input; with neither, a qm_ marker lets the column's type build the
        // value from the request.
        if (value == null) value = req.getParameter("qe_" + name);
        try {
          if ((value == null) && (req.getParameter("qm_" + name) != null)) value = IMType.getTypeForColid(colid).convertNewValue(req, name);
        } catch (IMException e) {
          // A failed conversion adds a line "UiName: message" and leaves the value null, so that
          // field stays unchanged.
          message = message + IMBaseFieldManager.staticGetUiName(colid) + ": " + e.getMessage() + "\n";
        }
        // An empty value submitted for a field without a value changes nothing.
        if ((value != null) && !("".equals(value) && (ds.getValue(rec.m_stable, colid) == null))) rec.setValue(colid, value);
      }
    }
    // Walks the children of each child table depth first, threading the message through so all
    // conversion errors are gathered.
    for (String table : DBLDSEntry.getChildTables(rec.m_stable)) {
      for (DBLDSRecord child : rec.getChildList(table)) message = takeValues(session, ds, child, message);
    }
    return message;
  }

  /**
   * cOp=Print: the schPrint layout cFileName in view mode; server: printed by the print command.
   */
  private String printPage(IMSession session, DBLayoutDataSource ds) throws Exception {
    String fileName = session.imRequest.getVal("cFileName", "");
    String printType = session.imRequest.getVal("cPrintType", "");
    boolean preview = "yes".equals(session.imRequest.getVal("cPreview"));
    // A server print without preview or cPrintOnly passes a URL carrying cPrintOnly=yes, so a
    // request to that URL takes the rendering path below instead of printing again.
    if ("server".equals(printType) && !preview && !"yes".equals(session.imRequest.getVal("cPrintOnly"))) {
      return HEAD + "Print</title></head><body>" + printOnServer("/scheduler/layout?cOp=Print&cPrintType=server&cPrintOnly=yes&cFileName=" + Helper.URLEncode(fileName), session, ds.getEntry()) + "</body></html>";
    }
    // The print layout is the schPrint layout named by cFileName, always rendered read-only.
    LayoutRoot root = LayoutCache.getLayout(session, "schPrint", fileName);
    if (root == null) throw new IMException("SchedulerServlet: print layout " + fileName + " not present!");
    String html = root.getHtml("", "viewonly", ds, "/scheduler");
    // The server URL lacks cPreview, so following the preview's link prints on the server.
    return printHtml(fileName, html, printType, preview, "/scheduler/layout?cOp=Print&cPrintType=server&cFileName=" + Helper.URLEncode(fileName));
  }

  private static String printHtml(String title, String html, String printType, boolean preview, String serverUrl) {
    String top = "";
    // Server print with preview shows a link to print on the server; client print without preview
    // opens the browser's print dialog on load; other cases show the plain page.
    if ("server".equals(printType) && preview) top = "<p><a href=\"" + Helper.htmlEncode(serverUrl) + "\">Print on Server</a></p>\n";
    String onload = ("client".equals(printType) && !preview) ? " onload=\"window.print();\"" : "";
    return HEAD + Helper.htmlEncode(title) + "</title></head><body" + onload + ">\n" + top + html + "\n</body></html>\n";
  }

  private static String printOnServer(String url, IMSession session, DBLDSEntry entry) {
    try {
      // A failure is logged and reported in the page rather than thrown, so the surrounding page
      // still renders.
      AttachmentManager.printHTML(url, session, entry);
      return "Printing on Server Done";
    } catch (IMException e) {
      Helper.ERRORLOG("SchedulerServlet.printOnServer", e.getMessage());
      return "<span class=Message>Printing on Server Failed: " + Helper.htmlEncode(e.getMessage()) + "</span>";
    }
  }

  /**
   * /scheduler/printStatic.jsp: the admin file cFileName.
   */
  private String printStaticPage(HttpServletRequest req) throws Exception {
    String fileName = req.getParameter("cFileName");
    File f = AttachmentManager.getAdminFile(fileName);
    // A missing admin file ends in the error page.
    if (f == null) throw new IMException("SchedulerServlet: admin file " + fileName + " not present!");
    // The inner file name is encoded, then the whole print URL again, so it survives as the single
    // cPrintURL parameter of printServer.jsp.
    String url = "/scheduler/printServer.jsp?cPrintURL=" + Helper.URLEncode("/scheduler/printStatic.jsp?cFileName=" + Helper.URLEncode(fileName) + "&cPrintType=server");
    // The file's contents are inserted into the page as HTML without encoding.
    return printHtml(fileName, Helper.readTextFile(f.getPath()), req.getParameter("cPrintType"), "yes".equals(req.getParameter("cPreview")), url);
  }

  /**
   * /scheduler/printServer.jsp: prints the page cPrintURL of this server.
   */
  private String printServerPage(IMSession session, HttpServletRequest req) {
    // Prints with no entry, since the URL names the page to print.
    return HEAD + "Print</title></head><body>" + printOnServer(req.getParameter("cPrintURL"), session, null) + "</body></html>";
  }

  /**
   * /scheduler/valueSelectorPopupTable.jsp: the rows of cTable; a click hands the ID and the display
   * text to the opener's fields of cInputID.
   */
  private String popupPage(HttpServletRequest req) throws Exception {
    String table = req.getParameter("cTable");
    // cInputID and cAdjustQuery go through one more URL decode on top of the one getParameter
    // does.
    String inputID = URLDecoder.decode(req.getParameter("cInputID"), StandardCharsets.UTF_8);
    List<String> colids = new ArrayList<String>();
    // Column 0 is the ID field and the rest are display fields; with no cDispField the ID column
    // also serves as the display column: cIDField=ptid alone gives [ptid, ptid].
    colids.add(req.getParameter("cIDField"));
    String[] disp = req.getParameterValues("cDispField");
    for (int i = 0; (disp != null) && (i < disp.length); i++) colids.add(disp[i]);
    if (colids.size() < 2) colids.add(colids.get(0));
    List<String> where = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    String adjust = req.getParameter("cAdjustQuery");
    if ((adjust != null) && (adjust.length() > 0)) {
      // Splits the adjust query built by getqueryURL, decoding each value again; pairs with no '='
      // or an empty name are skipped: "deptid=3&roomid=12" gives colids [deptid, roomid] and
      // values [3, 12].
      for (String pair : URLDecoder.decode(adjust, StandardCharsets.UTF_8).split("&")) {
        int eq = pair.indexOf('=');
        if (eq < 1) continue;
        where.add(pair.substring(0, eq));
        values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    List<String> all = new ArrayList<String>(colids);
    all.addAll(where);
    // Every colid from the request must be a field of cTable, so only known field names of that
    // table reach the SQL text; all values go in as parameters.
    for (String colid : all) {
      if (!IMBaseFieldManager.staticGetTableNames(colid).contains(table)) throw new IMException("SchedulerServlet: colid \"" + colid + "\" is no field of table \"" + table + "\"!");
    }
    StringBuffer sql = new StringBuffer("select ");
    for (int i = 0; i < colids.size(); i++) sql.append(((i > 0) ? ", " : "") + IMBaseFieldManager.staticGetDbName(colids.get(i)));
    sql.append(" from " + table + " where 1=1");
    for (String colid : where) sql.append(" and " + IMBaseFieldManager.staticGetDbName(colid) + " = ?");
    String filter = req.getParameter("cFilter");
    if ((filter != null) && (filter.length() > 0)) {
      // The filter matches the first display column's start, ignoring case: "sm" becomes the
      // pattern "SM%".
      sql.append(" and upper(" + IMBaseFieldManager.staticGetDbName(colids.get(1)) + ") like ?");
      values.add(filter.toUpperCase() + "%");
    }
    // Rows are ordered by the first display column.
    sql.append(" order by " + IMBaseFieldManager.staticGetDbName(colids.get(1)));

    boolean displayAll = "true".equals(req.getParameter("cDisplayAll"));
    boolean refresh = "true".equals(req.getParameter("cDoRefresh"));
    StringBuffer buf = new StringBuffer(HEAD + "Select " + Helper.htmlEncode(table) + "</title></head><body>\n");
    // The filter form resubmits every current parameter but cFilter as a hidden input, so
    // filtering keeps the table, fields and target.
    if ("true".equals(req.getParameter("cStartWithFilters"))) {
      buf.append("<form method=get action=\"/scheduler/valueSelectorPopupTable.jsp\">\n");
      for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
        if ("cFilter".equals(p.getKey())) continue;
        for (String v : p.getValue()) buf.append("<input type=hidden name=\"" + Helper.htmlEncode(p.getKey()) + "\" value=\"" + Helper.htmlEncode(v) + "\">\n");
      }
      buf.append(Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(colids.get(1))) + ": <input type=text name=cFilter value=\"" + Helper.htmlEncode(filter) + "\"> <input type=submit value=Filter></form>\n");
    }
    buf.append("<table border=1 cellspacing=0 cellpadding=3>\n<tr>");
    // The header starts at index 1, leaving out the ID column.
    for (int i = 1; i < colids.size(); i++) buf.append("<th>" + Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(colids.get(i))) + "</th>");
    buf.append("</tr>\n");
    PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString());
    // Values bind in the order their placeholders were added: the adjust values first, the filter
    // pattern last.
    for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
      List<String> cells = new ArrayList<String>();
      for (int i = 2; i <= colids.size(); i++) cells.add((rs.getString(i) == null) ? "" : rs.getString(i));
      // Shows all display columns joined by ", " when cDisplayAll is true, else only the first.
      String shown = displayAll ? String.join(", ", cells) : cells.get(0);
      // Each argument is escaped as a JavaScript string, then the whole call is HTML-encoded for
      // the onclick attribute; refresh goes in as a boolean literal.
      String call = "selectValue('" + jsString(inputID) + "', '" + jsString(rs.getString(1)) + "', '" + jsString(shown) + "', " + refresh + "); return false;";
      buf.append("<tr>");
      // Every cell of a row carries the same click, so any cell selects the row.
      for (String cell : cells) buf.append("<td><a href=\"#\" onclick=\"" + Helper.htmlEncode(call) + "\">" + Helper.htmlEncode(cell) + "</a></td>");
      buf.append("</tr>\n");
    }
    rs.close();
    ps.close();
    buf.append("</table></body></html>\n");
    return buf.toString();
  }

  private static String jsString(String s) {
    // Backslashes are escaped first so those added for quotes aren't doubled; carriage returns are
    // dropped: it's becomes it\'s, and null becomes an empty string.
    return (s == null) ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
  }
}
