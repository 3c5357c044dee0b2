package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * The values a layout shows and edits.
 */
public abstract class LayoutDataSource
{
  public abstract String getValue(String table, String colid);

  /** The value, or dflt when there is none. */
  public String getValue(String table, String colid, String dflt) {
    String value = getValue(table, colid);
    return (value == null) ? dflt : value;
  }

  /** The name of the form input of that field. */
  public abstract String getFormInputName(String table, String colid);

  public abstract boolean isEditable(String table, String colid);

  public abstract IMSession getSession();
}
