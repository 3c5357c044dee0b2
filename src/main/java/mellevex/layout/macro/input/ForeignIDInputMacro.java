/*
 * Input macro base for a field that stores the ID of a record in another table, the display table.
 * checkProperties must run first: it splits the content property into the ID field's table and
 * colid, checks the display table and its colids against IMBaseFieldManager, and reads the flags
 * and adjust colids the other methods rely on. getDispVals looks up the display texts of one ID
 * with a parameterised query, and getqueryURL turns the current values of the adjust colids into a
 * query string for narrowing a selection.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Input macro for a field holding the ID of a record of another table (the display table), shown
 * by that record's display columns.
 */
public abstract class ForeignIDInputMacro extends InputMacro
{
  /** Table and colid of the ID field ("content"). */
  protected String m_sIDTableName;
  protected String m_sIDColid;
  /** The display table, its ID colid and display colids. */
  protected String m_sDispTableName;
  protected String m_sDispIDColid;
  /**
   * Order matters: getDispVals selects these columns right after the ID column and joins their
   * values in this order.
   */
  protected List<String> m_lDispColids;
  /**
   * Set from displayall; like addnew and the refresh property, only the exact text "true" switches
   * it on.
   */
  protected boolean m_bdisplayAll = false;
  protected boolean m_baddNew = false;
  protected boolean m_bshouldRefresh = false;
  /** The colids whose values (of the ID field's record) narrow the popup's rows. */
  protected List<String> m_lAdjustColids;

  public ForeignIDInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  /**
   * A null or empty property fails with the class name and the postfix, which carries the macro's
   * id when it has one.
   */
  private String getRequired(String name, String postfix) throws IMException {
    String value = getProperty(name);
    if ((value == null) || (value.length() == 0)) throw new IMException("Required property \"" + name + "\" missing in " + getClass().getName() + postfix + "!");
    return value;
  }

  private static List<String> split(String list) {
    List<String> ret = new ArrayList<String>();
    if (list != null) {
      // Entries are trimmed and blank ones dropped: " a; ;b" gives [a, b], and null gives an empty
      // list.
      for (String s : list.split(";")) if (s.trim().length() > 0) ret.add(s.trim());
    }
    return ret;
  }

  public void checkProperties() throws IMException {
    String id = getID();
    String postfix = (id == null) ? "" : " " + id;
    String content = getRequired("content", postfix);
    // Splits at the first underscore, so a table name can't hold one but the colid can:
    // "patient_ref_id" gives table patient and colid ref_id; with no underscore pos is -1, the
    // whole string becomes the colid and the table is resolved below.
    int pos = content.indexOf("_");
    m_sIDTableName = (pos < 0) ? null : content.substring(0, pos);
    m_sIDColid = content.substring(pos + 1);
    Set<String> tNames = IMBaseFieldManager.staticGetTableNames(m_sIDColid);
    if (tNames.isEmpty()) throw new IMException("Unknown colid \"" + m_sIDColid + "\" in " + getClass().getName() + postfix + "!");
    // Without a table the colid must belong to exactly one table, which becomes the ID table; with
    // a table, that table must be among the colid's tables.
    if (m_sIDTableName == null) {
      if (tNames.size() > 1) throw new IMException("The field with colid \"" + m_sIDColid + "\" is present in multiple tables" +
                                                   "(" + Helper.array2String(tNames.toArray()) + ") in " + getClass().getName() + postfix + "!");
      m_sIDTableName = tNames.iterator().next();
    } else if (!tNames.contains(m_sIDTableName)) {
      throw new IMException("Invalid tablename \"" + m_sIDTableName + "\" for colid \"" + m_sIDColid + "\" in " + getClass().getName() + postfix + "!");
    }
    m_sDispTableName = getRequired("disptable", postfix);
    // dispid defaults to the display table's ID colid.
    m_sDispIDColid = getProperty("dispid", IMBaseFieldManager.getIDColid(m_sDispTableName));
    m_lDispColids = split(getRequired("dispcolids", postfix));
    // The ID colid is checked along with the display colids, so a null dispid default also fails
    // here.
    List<String> colids = new ArrayList<String>(m_lDispColids);
    colids.add(m_sDispIDColid);
    for (String colid : colids) {
      if ((colid == null) || !IMBaseFieldManager.staticGetTableNames(colid).contains(m_sDispTableName)) {
        throw new IMException("Invalid colid \"" + colid + "\" for table \"" + m_sDispTableName + "\" in " + getClass().getName() + postfix + "!");
      }
    }
    m_bdisplayAll = "true".equals(getProperty("displayall"));
    m_baddNew = "true".equals(getProperty("addnew"));
    m_bshouldRefresh = "true".equals(getProperty(REFRESH));
    m_lAdjustColids = split(getProperty("adjustcolids"));
  }

  public void init() throws IMException {}

  /**
   * The rows of the display table with that ID, each {id, all display columns joined by ", ",
   * first display column}.
   */
  protected List getDispVals(String id, DBLayoutDataSource ds) {
    List<String[]> ret = new ArrayList<String[]>();
    // With dispcolids "name;city" the query reads the ID column, then the name and city columns,
    // so display colid i sits at result column i + 2, and the ID is matched as a parameter.
    StringBuffer sql = new StringBuffer("select " + IMBaseFieldManager.staticGetDbName(m_sDispIDColid));
    for (String colid : m_lDispColids) sql.append(", " + IMBaseFieldManager.staticGetDbName(colid));
    sql.append(" from " + m_sDispTableName + " where " + IMBaseFieldManager.staticGetDbName(m_sDispIDColid) + " = ?");
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString());
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        List<String> vals = new ArrayList<String>();
        // Null or empty display values are left out of the joined text: "Smith", null, "Berlin"
        // gives "Smith, Berlin".
        for (int i = 0; i < m_lDispColids.size(); i++) {
          String v = rs.getString(i + 2);
          if ((v != null) && (v.length() > 0)) vals.add(v);
        }
        // The third entry is the first display column alone, empty rather than null.
        String first = rs.getString(2);
        ret.add(new String[] { rs.getString(1), String.join(", ", vals), (first == null) ? "" : first });
      }
      ps.close();
    } catch (SQLException e) {
      // An SQL error is only logged; the rows collected before it are still returned.
      Helper.ERRORLOG("ForeignIDInputMacro.getDispVals", Helper.toString(e));
    }
    return ret;
  }

  /** "colid=value&amp;..." of the adjust colids, values of the ID field's record, URL-encoded. */
  protected String getqueryURL(LayoutDataSource ds) {
    StringBuffer buf = new StringBuffer();
    for (String colid : m_lAdjustColids) {
      if (buf.length() > 0) buf.append("&");
      // Values are read from the ID field's table in the data source, empty when missing:
      // adjustcolids "deptid;roomid" with values 3 and 12 gives deptid=3&roomid=12.
      buf.append(colid + "=" + Helper.URLEncode(ds.getValue(m_sIDTableName, colid, "")));
    }
    return buf.toString();
  }

  protected String getValue(LayoutDataSource ds) {
    return ds.getValue(m_sIDTableName, m_sIDColid);
  }

  protected String getFieldName() {
    return getFieldUIName(m_sIDColid);
  }

  /**
   * Two macros on the same table and colid yield equal pointers, by FieldPointer's equals.
   */
  public FieldPointer getFieldPointer() {
    return new FieldPointer(m_sIDTableName, m_sIDColid);
  }
}
