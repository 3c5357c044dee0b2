package mellevex.imsession;

import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The settings of the program: a system property, else an environment variable, else a default.
 */
public class IMEnv
{
  private static Connection m_db = null;

  public static String getEnv(String name) {
    String value = System.getProperty(name);
    if (value == null) value = System.getenv(name);
    if (value != null) return value;
    switch (name) {
      case "VAR": return System.getProperty("user.home") + "/var";
      case "CONF": return getEnv("VAR") + "/conf";
      case "USERS_DATA": return getEnv("VAR") + "/users";
      case "CLASSES_HOME": return getClassesHome();
      case "ACCESSTBL": return "ACCESSTBL";
      case "SCHEDULERPATIENTTBL": return "patient";
      case "DBURL": return "jdbc:h2:" + getEnv("VAR") + "/db/mellevex;INIT=RUNSCRIPT FROM 'classpath:mellevex/schema.sql'";
      case "DBUSER": return "sa";
      case "PRINTCOMMAND": return "lpr";
      case "PORT": return "8080";
      default: return "";
    }
  }

  /**
   * The folder the mellevex classes load from.
   */
  private static String getClassesHome() {
    try {
      return new File(IMEnv.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (Exception e) {
      Helper.ERRORLOG("IMEnv.getClassesHome", Helper.toString(e));
      return "";
    }
  }

  /**
   * Returns the properties of the first of the two files that exists, else empty properties.
   */
  public static Properties getConfigProperties(String path, String fallbackPath) {
    Properties p = new Properties();
    File f = new File(path);
    if (!f.exists()) f = new File(fallbackPath);
    if (f.exists()) {
      try (InputStream in = new FileInputStream(f)) {
        p.load(in);
      } catch (IOException e) {
        Helper.ERRORLOG("IMEnv.getConfigProperties", f + ": " + Helper.toString(e));
      }
    }
    return p;
  }

  /**
   * Returns the one shared database connection, opened on first use and again when closed.
   */
  public static synchronized Connection getDB() throws SQLException {
    if ((m_db == null) || m_db.isClosed()) {
      m_db = DriverManager.getConnection(getEnv("DBURL"), getEnv("DBUSER"), getEnv("DBPASSWORD"));
    }
    return m_db;
  }
}
