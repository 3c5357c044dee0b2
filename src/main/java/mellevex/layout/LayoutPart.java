package mellevex.layout;

import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A part of a layout: a table with one row per child. A part with the property "records" repeats
 * its rows for each record of that table under the current parent record.
 */
public class LayoutPart
{
  private static final String RECORDS = "records";

  protected LayoutPart m_parent;
  protected Properties properties = new Properties();
  /** The children, in the order of the layout file. */
  public final List<LayoutPart> m_children = new ArrayList<LayoutPart>();

  public LayoutPart(LayoutPart parent)
  {
    m_parent = parent;
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String dflt) {
    return properties.getProperty(key, dflt);
  }

  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  public String getID() {
    return getProperty("id");
  }

  /** Returns the root of the layout, null when this part does not hang under a LayoutRoot. */
  public LayoutRoot getRoot() {
    LayoutPart p = this;
    while (p.m_parent != null) p = p.m_parent;
    return (p instanceof LayoutRoot) ? (LayoutRoot) p : null;
  }

  /** True when this part or one of its parents has the property "type" equal to the given one. */
  public boolean isInType(String type) {
    for (LayoutPart p = this; p != null; p = p.m_parent) {
      if (type.equals(p.getProperty("type"))) return true;
    }
    return false;
  }

  public static String indent(String s) {
    return s + "  ";
  }

  public static String unIndent(String s) {
    return (s.length() < 2) ? "" : s.substring(2);
  }

  /** The layout type up to its first ".". */
  public static String getShortLayoutType(String type) {
    int pos = type.indexOf('.');
    return (pos < 0) ? type : type.substring(0, pos);
  }

  public String getStyleClass(String indent) {
    return "";
  }

  /** The records this part repeats over: the not deleted ones of its table under the current parent. */
  private List<DBLDSRecord> getRecords(DBLayoutDataSource ds) {
    List<DBLDSRecord> ret = new ArrayList<DBLDSRecord>();
    String table = getProperty(RECORDS);
    String parentTable = ds.getParentOf(table);
    DBLDSRecord parent = ds.getEntry().getRecord(parentTable, ds.getIDFieldVal(parentTable));
    if (parent != null) {
      for (DBLDSRecord rec : parent.getChildList(table)) {
        if (!rec.isDeleted()) ret.add(rec);
      }
    }
    return ret;
  }

  public void checkMandatory(Validator validator) {
    if (getProperty(RECORDS) == null) {
      for (LayoutPart child : m_children) child.checkMandatory(validator);
      return;
    }
    DBLayoutDataSource ds = (DBLayoutDataSource) validator.getDataSource();
    for (DBLDSRecord rec : getRecords(ds)) {
      ds.setCurrentRecord(rec);
      for (LayoutPart child : m_children) child.checkMandatory(validator);
    }
  }

  private void appendRows(StringBuffer buf, String indent, String mode, LayoutDataSource ds, String fileServlet) {
    String inner = indent(indent);
    for (LayoutPart child : m_children) {
      buf.append(inner + "<tr><td>" + child.getProperty("label", "") + "</td><td class=\"" + child.getStyleClass(inner) + "\">\n");
      buf.append(child.getHtml(indent(inner), mode, ds, fileServlet));
      buf.append("\n" + inner + "</td></tr>\n");
    }
  }

  public String getHtml(String indent, String mode, LayoutDataSource ds, String fileServlet) {
    StringBuffer buf = new StringBuffer(indent + "<table>\n");
    if (getProperty(RECORDS) == null) {
      appendRows(buf, indent, mode, ds, fileServlet);
    } else {
      DBLayoutDataSource dbds = (DBLayoutDataSource) ds;
      for (DBLDSRecord rec : getRecords(dbds)) {
        dbds.setCurrentRecord(rec);
        appendRows(buf, indent, mode, ds, fileServlet);
      }
    }
    buf.append(indent + "</table>\n");
    return buf.toString();
  }
}
