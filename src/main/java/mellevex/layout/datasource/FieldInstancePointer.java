package mellevex.layout.datasource;

/**
 * Points at one field of one record: table, row ID and colid.
 */
public class FieldInstancePointer
{
  public String m_stable;
  public String m_srowID;
  public String m_sfieldID;

  public FieldInstancePointer(String table, String rowID, String fieldID)
  {
    m_stable = table;
    m_srowID = rowID;
    m_sfieldID = fieldID;
  }

  public String toString() {
    return m_stable + "_" + m_srowID + "_" + m_sfieldID;
  }
}
