package mellevex.layout.datasource;

/**
 * Points at one record: table and row ID, encoded as table_rowID.
 */
public class RecordPointer
{
  public String m_stable;
  public String m_srowID;

  public RecordPointer(String table, String rowID)
  {
    m_stable = table;
    m_srowID = rowID;
  }

  /** Decodes table_rowID (a table name holds no "_"). */
  public RecordPointer(String encoded)
  {
    int pos = encoded.indexOf('_');
    m_stable = (pos < 0) ? encoded : encoded.substring(0, pos);
    m_srowID = (pos < 0) ? null : encoded.substring(pos + 1);
  }

  public String encode() {
    return m_stable + "_" + m_srowID;
  }
}
