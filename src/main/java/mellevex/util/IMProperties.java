/*
 * Reads, sets and removes single keys in a properties file by loading the whole file and writing
 * it back on each change. The two writers and store are synchronized on the class, so changes made
 * in this JVM do not interleave; reads are not synchronized. A missing or unreadable file loads as
 * an empty set.
 */
package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keys in a properties file, such as a user's settings.cfg.
 */
public class IMProperties
{
  private static Properties load(String file) {
    Properties p = new Properties();
    // Any IOException, a missing file included, leaves p empty and is traced only when DEBUG is
    // on.
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException e) {
      Helper.DEBUG("IMProperties.load", Helper.toString(e));
    }
    return p;
  }

  private static synchronized void store(String file, Properties p) {
    // getAbsoluteFile gives a bare file name such as "x.cfg" a parent, so the missing folders can
    // be created before the write.
    new File(file).getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      p.store(out, null);
    } catch (IOException e) {
      Helper.ERRORLOG("IMProperties.store", Helper.toString(e));
    }
  }

  public static synchronized void setValueInFile(String file, String key, String value) {
    Properties p = load(file);
    p.setProperty(key, value);
    store(file, p);
  }

  public static synchronized void removeValueFromFile(String file, String key) {
    Properties p = load(file);
    // The file is rewritten only when the key was present, so removing an absent key leaves it
    // untouched.
    if (p.remove(key) != null) store(file, p);
  }

  /**
   * Returns "" when the file or the key is missing.
   */
  public static String readValueFromFile(String file, String key) {
    return load(file).getProperty(key, "");
  }
}
