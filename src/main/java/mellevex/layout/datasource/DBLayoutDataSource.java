package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one DBLDSEntry. The current record of a table is the one set by setCurrentRecord
 * (the repeating part of a layout), else the first not deleted one under the current parent.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
  private static final String FORMFIELDPREFIX = "_FFP_";

  private IMSession m_session;
  private DBLDSEntry m_entry;
  private Map<String, DBLDSRecord> m_current = new HashMap<String, DBLDSRecord>();

  public DBLayoutDataSource(IMSession session, DBLDSEntry entry)
  {
    m_session = session;
    m_entry = entry;
  }

  public DBLDSEntry getEntry() {
    return m_entry;
  }

  public IMSession getSession() {
    return m_session;
  }

  /** Makes the record the current one of its table. */
  public void setCurrentRecord(DBLDSRecord record) {
    m_current.put(record.m_stable, record);
  }

  DBLDSRecord getCurrentRecord(String table) {
    if (m_current.containsKey(table)) return m_current.get(table);
    if (m_entry.getRoot().m_stable.equals(table)) return m_entry.getRoot();
    String parentTable = getParentOf(table);
    DBLDSRecord parent = (parentTable == null) ? null : getCurrentRecord(parentTable);
    if (parent == null) return null;
    for (DBLDSRecord rec : parent.getChildList(table)) {
      if (!rec.isDeleted()) return rec;
    }
    return null;
  }

  /** The current record's value (set since, else read from the database); null for none. */
  public String getValue(String table, String colid) {
    DBLDSRecord rec = getCurrentRecord(table);
    return (rec == null) ? null : rec.getValue(colid);
  }

  /** The value of the first table of the colid that has a current record. */
  public String getValue(String colid) {
    for (String table : IMBaseFieldManager.staticGetTableNames(colid)) {
      if (getCurrentRecord(table) != null) return getValue(table, colid);
    }
    return null;
  }

  public String getFormInputName(String table, String colid) {
    return composeFormInputName(new FieldInstancePointer(table, getIDFieldVal(table), colid));
  }

  /** True for a current record that is not deleted and holds that colid. */
  public boolean isEditable(String table, String colid) {
    DBLDSRecord rec = getCurrentRecord(table);
    return (rec != null) && !rec.isDeleted() && IMBaseFieldManager.staticGetTableNames(colid).contains(table);
  }

  public String getParentOf(String table) {
    return IMBaseFieldManager.getParentTable(table);
  }

  /** The row ID of the table's current record, null when there is none. */
  public String getIDFieldVal(String table) {
    DBLDSRecord rec = getCurrentRecord(table);
    return (rec == null) ? null : rec.m_srowID;
  }

  /** "_FFP_" + table + "_" + rowID + "_" + colid */
  public static String composeFormInputName(FieldInstancePointer fip) {
    return FORMFIELDPREFIX + fip.m_stable + "_" + fip.m_srowID + "_" + fip.m_sfieldID;
  }

  /** The pointer of a name made by composeFormInputName, null for any other name. */
  public static FieldInstancePointer decomposeFormInputName(String name) {
    if ((name == null) || !name.startsWith(FORMFIELDPREFIX)) return null;
    String rest = name.substring(FORMFIELDPREFIX.length());
    int p1 = rest.indexOf('_');
    int p2 = (p1 < 1) ? -1 : rest.indexOf('_', p1 + 1);
    if ((p2 < p1 + 2) || (p2 == rest.length() - 1)) return null;
    return new FieldInstancePointer(rest.substring(0, p1), rest.substring(p1 + 1, p2), rest.substring(p2 + 1));
  }
}
