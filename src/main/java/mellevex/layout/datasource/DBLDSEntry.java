package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A root record with its child records (through tables.cfg and the common fields), as edited by a
 * layout between requests, and written back by save().
 */
public class DBLDSEntry
{
  /** The file names printed automatically for this entry (PrintButtonMacro). */
  public Set<String> m_wasPrinted = new HashSet<String>();

  private DBLDSRecord m_root;
  private int m_newCount = 0;

  /**
   * Loads the row rootID of rootTable and its child rows; rootID null gives a new root record.
   */
  public DBLDSEntry(String rootTable, String rootID) throws SQLException
  {
    if (IMBaseFieldManager.getIDColid(rootTable) == null) throw new SQLException("DBLDSEntry: unknown table \"" + rootTable + "\"");
    if (rootID == null) {
      m_root = addRecord(rootTable, null);
      return;
    }
    List<DBLDSRecord> rows = load(rootTable, null, rootTable, rootID);
    if (rows.isEmpty()) throw new SQLException("DBLDSEntry: no record " + rootID + " in table \"" + rootTable + "\"");
    m_root = rows.get(0);
  }

  /** Reads the rows of table whose column of keyTable's ID colid equals value, and their children. */
  private List<DBLDSRecord> load(String table, DBLDSRecord parent, String keyTable, String value) throws SQLException {
    List<DBLDSRecord> ret = new ArrayList<DBLDSRecord>();
    String idColid = IMBaseFieldManager.getIDColid(table);
    String keyDb = IMBaseFieldManager.staticGetDbName(IMBaseFieldManager.getIDColid(keyTable));
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + table + " where " + keyDb + " = ? order by " + IMBaseFieldManager.staticGetDbName(idColid));
    ps.setString(1, value);
    ResultSet rs = ps.executeQuery();
    List<String> colids = IMBaseFieldManager.getColids(table);
    while (rs.next()) {
      DBLDSRecord rec = new DBLDSRecord(table, rs.getString(IMBaseFieldManager.staticGetDbName(idColid)), parent, false);
      for (String colid : colids) rec.m_dbValues.put(colid, rs.getString(IMBaseFieldManager.staticGetDbName(colid)));
      ret.add(rec);
    }
    ps.close();
    for (DBLDSRecord rec : ret) {
      for (String child : getChildTables(table)) rec.getChildList(child).addAll(load(child, rec, table, rec.m_srowID));
    }
    return ret;
  }

  /** The tables whose parent table is table, found through the colids they share with it. */
  public static Set<String> getChildTables(String table) {
    Set<String> ret = new LinkedHashSet<String>();
    for (String colid : IMBaseFieldManager.getColids(table)) {
      for (String t : IMBaseFieldManager.staticGetTableNames(colid)) {
        if (table.equals(IMBaseFieldManager.getParentTable(t))) ret.add(t);
      }
    }
    return ret;
  }

  public DBLDSRecord getRoot() {
    return m_root;
  }

  /** The record of that table and row ID, null when there is none. */
  public DBLDSRecord getRecord(String table, String rowID) {
    return find(m_root, table, rowID);
  }

  private static DBLDSRecord find(DBLDSRecord rec, String table, String rowID) {
    if (rec.m_stable.equals(table) && rec.m_srowID.equals(rowID)) return rec;
    for (List<DBLDSRecord> list : rec.m_children.values()) {
      for (DBLDSRecord child : list) {
        DBLDSRecord found = find(child, table, rowID);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** A new record of table under parent (row ID "N&lt;k&gt;"), with the common fields of the parent. */
  public DBLDSRecord addRecord(String table, DBLDSRecord parent) {
    DBLDSRecord rec = new DBLDSRecord(table, "N" + (++m_newCount), parent, true);
    if (parent != null) {
      for (String[] common : IMBaseFieldManager.getCommonFields(parent.m_stable, table)) {
        String value = parent.getValue(common[1]);
        if (value != null) rec.setValue(common[1], value);
      }
      parent.getChildList(table).add(rec);
    }
    return rec;
  }

  /**
   * Writes the entry: deleted records (with their children) are deleted, new ones inserted (their
   * generated IDs handed on through setID) and the set values of the others updated; parents
   * before children.
   */
  public void save() throws SQLException {
    save(m_root);
  }

  private void save(DBLDSRecord rec) throws SQLException {
    String idDb = IMBaseFieldManager.staticGetDbName(IMBaseFieldManager.getIDColid(rec.m_stable));
    if (rec.isDeleted()) {
      delete(rec, idDb);
      return;
    }
    List<String> cols = new ArrayList<String>();
    List<String> vals = new ArrayList<String>();
    List<String> colids = IMBaseFieldManager.getColids(rec.m_stable);
    for (Map.Entry<String, String> e : rec.m_values.entrySet()) {
      if (colids.contains(e.getKey()) && !e.getKey().equals(IMBaseFieldManager.getIDColid(rec.m_stable))) {
        cols.add(IMBaseFieldManager.staticGetDbName(e.getKey()));
        vals.add("".equals(e.getValue()) ? null : e.getValue());
      }
    }
    if (rec.m_bnew) {
      String sql = cols.isEmpty() ? "insert into " + rec.m_stable + " default values"
          : "insert into " + rec.m_stable + " (" + String.join(", ", cols) + ") values (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
      PreparedStatement ps = IMEnv.getDB().prepareStatement(sql, new String[] { idDb });
      for (int i = 0; i < vals.size(); i++) ps.setString(i + 1, vals.get(i));
      ps.executeUpdate();
      ResultSet rs = ps.getGeneratedKeys();
      rs.next();
      String id = rs.getString(1);
      ps.close();
      Helper.DEBUG("DBLDSEntry.save", "inserted " + rec.m_stable + " " + id);
      rec.m_bnew = false;
      rec.setID(id);
    } else if (!cols.isEmpty()) {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + rec.m_stable + " set " + String.join(" = ?, ", cols) + " = ? where " + idDb + " = ?");
      for (int i = 0; i < vals.size(); i++) ps.setString(i + 1, vals.get(i));
      ps.setString(vals.size() + 1, rec.m_srowID);
      ps.executeUpdate();
      ps.close();
    }
    rec.m_dbValues.putAll(rec.m_values);
    rec.m_values.clear();
    for (List<DBLDSRecord> list : rec.m_children.values()) {
      for (Iterator<DBLDSRecord> it = list.iterator(); it.hasNext(); ) {
        DBLDSRecord child = it.next();
        save(child);
        if (child.isDeleted()) it.remove();
      }
    }
  }

  /** Deletes the saved rows of the record and its children, children first. */
  private void delete(DBLDSRecord rec, String idDb) throws SQLException {
    for (List<DBLDSRecord> list : rec.m_children.values()) {
      for (DBLDSRecord child : list) delete(child, IMBaseFieldManager.staticGetDbName(IMBaseFieldManager.getIDColid(child.m_stable)));
    }
    if (rec.m_bnew) return;
    PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + rec.m_stable + " where " + idDb + " = ?");
    ps.setString(1, rec.m_srowID);
    ps.executeUpdate();
    ps.close();
    Helper.DEBUG("DBLDSEntry.save", "deleted " + rec.m_stable + " " + rec.m_srowID);
  }
}
