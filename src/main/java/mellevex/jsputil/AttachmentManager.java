package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.util.Helper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Admin files and printing on the server.
 */
public class AttachmentManager
{
  /**
   * The entries handed to the pages printHTML asks for, by the key in their cPrintEntry parameter.
   */
  public static final Map<String, DBLDSEntry> m_printEntries = new ConcurrentHashMap<String, DBLDSEntry>();

  /**
   * Returns the file VAR/admin/name when it exists, else null (also for a name with /, \ or ..).
   */
  public static File getAdminFile(String name) {
    if ((name == null) || name.contains("/") || name.contains("\\") || name.contains("..")) return null;
    File f = new File(IMEnv.getEnv("VAR") + "/admin/" + name);
    return f.isFile() ? f : null;
  }

  /**
   * Fetches the page url (a path on this server) and pipes its HTML into the command PRINTCOMMAND.
   * The entry, when given, is handed to the page by the key in cPrintEntry.
   */
  public static void printHTML(String url, IMSession session, DBLDSEntry entry) throws IMException {
    HttpServletRequest req = session.request;
    if ((url == null) || !url.startsWith("/")) throw new IMException("AttachmentManager: print URL \"" + url + "\" is not a path on this server!");
    String absUrl = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + url;
    String key = null;
    if (entry != null) {
      key = UUID.randomUUID().toString();
      m_printEntries.put(key, entry);
      absUrl = absUrl + ((url.indexOf('?') < 0) ? "?" : "&") + "cPrintEntry=" + key;
    }
    String command = IMEnv.getEnv("PRINTCOMMAND");
    try {
      Helper.DEBUG("AttachmentManager.printHTML", absUrl + " -> " + command);
      HttpURLConnection con = (HttpURLConnection) new URL(absUrl).openConnection();
      if (con.getResponseCode() != 200) throw new IMException("AttachmentManager: " + absUrl + " gave HTTP " + con.getResponseCode() + "!");
      byte[] html;
      try (InputStream in = con.getInputStream()) { html = in.readAllBytes(); }
      ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true);
      // The print command learns the program's VAR even when it is set as a system property.
      pb.environment().put("VAR", IMEnv.getEnv("VAR"));
      Process p = pb.start();
      try (OutputStream out = p.getOutputStream()) { out.write(html); }
      String output = new String(p.getInputStream().readAllBytes());
      int rc = p.waitFor();
      if (rc != 0) throw new IMException("AttachmentManager: print command \"" + command + "\" exited with " + rc + ": " + output);
    } catch (IMException e) {
      throw e;
    } catch (Exception e) {
      throw new IMException("AttachmentManager: printing " + url + " with \"" + command + "\" failed: " + Helper.toString(e));
    } finally {
      if (key != null) m_printEntries.remove(key);
    }
  }
}
