package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The field configuration. fields.cfg lines are "colid = table[,table...] ; DBNAME ; VR ; UI name",
 * tables.cfg lines are "table = ID colid ; parent table", the parent empty for a root table. Both
 * are read from CONF, else from the copies shipped with the classes.
 */
public class IMBaseFieldManager
{
  private static Map<String, String[]> m_fields = null;
  private static Map<String, String[]> m_tables = null;

  /**
   * Reads "key = a ; b ; ..." lines of CONF/name, else of the shipped copy, in file order.
   */
  private static Map<String, String[]> readConfig(String name) {
    Map<String, String[]> config = new LinkedHashMap<String, String[]>();
    File f = new File(IMEnv.getEnv("CONF") + "/" + name);
    if (!f.exists()) f = new File(IMEnv.getEnv("CLASSES_HOME") + "/mellevex/imtables/" + name);
    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        int pos = line.indexOf('=');
        if (line.trim().startsWith("#") || (pos < 0)) continue;
        String[] values = line.substring(pos + 1).split(";", -1);
        for (int i = 0; i < values.length; i++) values[i] = values[i].trim();
        config.put(line.substring(0, pos).trim(), values);
      }
    } catch (IOException e) {
      Helper.ERRORLOG("IMBaseFieldManager.readConfig", f + ": " + Helper.toString(e));
    }
    return config;
  }

  private static synchronized String getField(String colid, int index) {
    if (m_fields == null) m_fields = readConfig("fields.cfg");
    String[] field = m_fields.get(colid);
    return ((field == null) || (field.length <= index)) ? null : field[index];
  }

  private static synchronized String getTable(String table, int index) {
    if (m_tables == null) m_tables = readConfig("tables.cfg");
    String[] entry = m_tables.get(table);
    return ((entry == null) || (entry.length <= index)) ? null : entry[index];
  }

  public static String staticGetUiName(String colid) {
    return getField(colid, 3);
  }

  /**
   * Returns the tables holding the colid, empty when the colid is unknown.
   */
  public static Set<String> staticGetTableNames(String colid) {
    Set<String> names = new LinkedHashSet<String>();
    String tables = getField(colid, 0);
    if (tables != null) {
      for (String t : tables.split(",")) {
        if (t.trim().length() > 0) names.add(t.trim());
      }
    }
    return names;
  }

  public static String staticGetDbName(String colid) {
    return getField(colid, 1);
  }

  public static String staticGetVR(String colid) {
    return getField(colid, 2);
  }

  /**
   * Returns {DBNAME, colid} for each colid that both tables hold.
   */
  public static List<String[]> getCommonFields(String table1, String table2) {
    List<String[]> common = new ArrayList<String[]>();
    for (String colid : getColids(table1)) {
      if (staticGetTableNames(colid).contains(table2)) common.add(new String[] { staticGetDbName(colid), colid });
    }
    return common;
  }

  public static String getIDColid(String table) {
    return getTable(table, 0);
  }

  /**
   * Returns the parent table, null for a root or unknown table.
   */
  public static String getParentTable(String table) {
    String parent = getTable(table, 1);
    return ((parent == null) || (parent.length() == 0)) ? null : parent;
  }

  /**
   * Returns the colids of the table, in the order of fields.cfg.
   */
  public static synchronized List<String> getColids(String table) {
    getField("", 0);
    List<String> colids = new ArrayList<String>();
    for (String colid : m_fields.keySet()) {
      if (staticGetTableNames(colid).contains(table)) colids.add(colid);
    }
    return colids;
  }
}
