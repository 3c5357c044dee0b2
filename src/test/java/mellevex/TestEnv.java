/*
 * Prepares the tests once per JVM by setting system properties: VAR points at a new temporary
 * folder, CONF and USERS_DATA at subfolders of it, and DBURL at an H2 in-memory database that
 * loads schema.sql from the classpath. insert and session call init first; request builds a
 * Mockito mock backed by a map of the given pairs.
 */
package mellevex;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Points the settings at a temporary folder and an in-memory database; builds requests and sessions. */
public final class TestEnv {
  public static Path VAR;

  public static synchronized void init() {
    // Synchronized and guarded by VAR, so repeated or concurrent calls create only one folder and
    // set the properties once.
    if (VAR != null) return;
    try {
      VAR = Files.createTempDirectory("mellevex");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    System.setProperty("VAR", VAR.toString());
    System.setProperty("CONF", VAR + "/conf");
    System.setProperty("USERS_DATA", VAR + "/users");
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so rows
    // inserted by one test remain visible to later ones.
    System.setProperty("DBURL", "jdbc:h2:mem:mellevex;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:mellevex/schema.sql'");
  }

  /** Runs an insert with the values as parameters; returns the generated key. */
  public static String insert(String sql, String... values) throws Exception {
    init();
    PreparedStatement ps = IMEnv.getDB().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    // JDBC parameters are 1-based; a null value is bound as SQL NULL.
    for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
    ps.executeUpdate();
    ResultSet rs = ps.getGeneratedKeys();
    // Reads only the first column of the first generated key, as text.
    rs.next();
    return rs.getString(1);
  }

  /** A request holding the name/value pairs; a name given twice has two values. */
  public static HttpServletRequest request(String... pairs) {
    Map<String, String[]> params = new LinkedHashMap<>();
    // Pairs are read two at a time; an odd trailing name is ignored. Example: request("cID", "x",
    // "cID", "y") maps cID to [x, y], and getParameter("cID") gives x.
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      String[] old = params.getOrDefault(pairs[i], new String[0]);
      String[] values = java.util.Arrays.copyOf(old, old.length + 1);
      values[old.length] = pairs[i + 1];
      params.put(pairs[i], values);
    }
    HttpServletRequest req = mock(HttpServletRequest.class);
    when(req.getParameterMap()).thenReturn(params);
    // thenAnswer builds a fresh enumeration on each call, so the names can be walked more than
    // once.
    when(req.getParameterNames()).thenAnswer(a -> Collections.enumeration(params.keySet()));
    when(req.getParameterValues(org.mockito.ArgumentMatchers.anyString())).thenAnswer(a -> params.get((String) a.getArgument(0)));
    when(req.getParameter(org.mockito.ArgumentMatchers.anyString())).thenAnswer(a -> {
      String[] v = params.get((String) a.getArgument(0));
      return (v == null) ? null : v[0];
    });
    when(req.getRequestURI()).thenReturn("/scheduler/layout");
    return req;
  }

  /** A session of admin with admin and approve rights over the request. */
  public static IMSession session(HttpServletRequest req) {
    init();
    IMSession session = new IMSession(req);
    session.regID = "admin";
    session.regRights = "AR";
    session.sessionVariables.setProperty("bAdminRight", "true");
    session.sessionVariables.setProperty("bApproveRight", "true");
    return session;
  }
}
