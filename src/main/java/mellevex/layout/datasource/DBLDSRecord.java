package mellevex.layout.datasource;

import mellevex.imtables.IMBaseFieldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of a DBLDSEntry: the values read from the database, the values set since (current
 * values) and the child records per table. A new record has a row ID "N&lt;k&gt;" until it is saved.
 */
public class DBLDSRecord
{
  public String m_stable;
  public String m_srowID;

  private DBLDSRecord m_parent;
  private boolean m_bdeleted = false;
  boolean m_bnew;
  /** The values as read from (or last written to) the database. */
  final Map<String, String> m_dbValues = new HashMap<String, String>();
  /** The values set since, written by the next save. */
  final Map<String, String> m_values = new LinkedHashMap<String, String>();
  final Map<String, List<DBLDSRecord>> m_children = new LinkedHashMap<String, List<DBLDSRecord>>();

  DBLDSRecord(String table, String rowID, DBLDSRecord parent, boolean isNew)
  {
    m_stable = table;
    m_srowID = rowID;
    m_parent = parent;
    m_bnew = isNew;
  }

  public DBLDSRecord getParent() {
    return m_parent;
  }

  /** The child records of that table (never null). */
  public List<DBLDSRecord> getChildList(String table) {
    List<DBLDSRecord> list = m_children.get(table);
    if (list == null) {
      list = new ArrayList<DBLDSRecord>();
      m_children.put(table, list);
    }
    return list;
  }

  /** Marks the record (and so its children) to be deleted by the next save. */
  public void setDeleted() {
    m_bdeleted = true;
  }

  public boolean isDeleted() {
    return m_bdeleted;
  }

  public void setValue(String colid, String value) {
    m_values.put(colid, value);
  }

  /** The value set since the record was read, else dflt. */
  public String getCurrentValue(String colid, String dflt) {
    return m_values.containsKey(colid) ? m_values.get(colid) : dflt;
  }

  /** The current value, else the database value (null for none). */
  String getValue(String colid) {
    return m_values.containsKey(colid) ? m_values.get(colid) : m_dbValues.get(colid);
  }

  /** Sets the row ID and the ID colid, and hands the common fields on to the children. */
  public void setID(String id) {
    m_srowID = id;
    m_dbValues.put(IMBaseFieldManager.getIDColid(m_stable), id);
    for (Map.Entry<String, List<DBLDSRecord>> e : m_children.entrySet()) {
      for (String[] common : IMBaseFieldManager.getCommonFields(m_stable, e.getKey())) {
        for (DBLDSRecord child : e.getValue()) child.setValue(common[1], getValue(common[1]));
      }
    }
  }
}
