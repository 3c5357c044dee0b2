package mellevex.layout.datasource;

import java.util.Objects;

/**
 * Points at a column of a table (not at one record's field).
 */
public class FieldPointer
{
  private final String m_stable;
  private final String m_scolid;

  public FieldPointer(String table, String colid)
  {
    m_stable = table;
    m_scolid = colid;
  }

  public boolean equals(Object o) {
    if (!(o instanceof FieldPointer)) return false;
    FieldPointer fp = (FieldPointer) o;
    return Objects.equals(m_stable, fp.m_stable) && Objects.equals(m_scolid, fp.m_scolid);
  }

  public int hashCode() {
    return Objects.hash(m_stable, m_scolid);
  }
}
