package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * The data source of the report layout: an addendum saved as FINAL is no longer editable.
 */
public class ReportDataSource extends DBLayoutDataSource
{
  public ReportDataSource(IMSession session, DBLDSEntry entry)
  {
    super(session, entry);
  }

  /** True when the current addendum is saved with status FINAL. */
  public boolean isFinal() {
    DBLDSRecord rec = getCurrentRecord("addendum");
    return (rec != null) && "FINAL".equals(rec.m_dbValues.get("statid"));
  }

  public boolean isEditable(String table, String colid) {
    return super.isEditable(table, colid) && !("addendum".equals(table) && isFinal());
  }
}
