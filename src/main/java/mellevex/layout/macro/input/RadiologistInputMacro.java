/*
 * Renders the author of an addendum as a select list of the distinct user names in the access
 * table's Radiologist group, or as formatted person-name text when the field is not editable in
 * editonly mode. The options are read with a fresh query each time getHtml() runs. A current
 * author missing from the query result is still kept as a selected option.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RadiologistInputMacro extends InputMacro
{
  /**
   * Constructor - gets the parent LayoutPart.
   *
   * @param parent The parent LayoutPart
   */
  public RadiologistInputMacro(LayoutPart parent)
  {
    super(parent);
  }


  public void checkProperties() throws IMException {}


  public String getHtml(final String indent, final String mode, LayoutDataSource dsource, final String fileServlet)
  {
    final String value = dsource.getValue("addendum", "author");

    if (mode.equals("editonly") && dsource.isEditable("addendum", "author"))
    {
      String ret =
          indent + "<select name=\"" + dsource.getFormInputName("addendum", "author") + "\"" +
          " onChange=\"valueChanged();\">\n";

      boolean selected = false;
      boolean matched = false;
      final String optIndent = indent(indent);
      // A null author selects the blank first option and counts as matched, so no extra option is
      // appended later.
      if(null==value)
      {
        selected = true;
        matched = true;
      }
      ret += optIndent + "<option value=\"\"" +
          (selected ? " selected" : "") + "> ------------\n";

      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct USERNAME from " + IMEnv.getEnv("ACCESSTBL")
            + " where AGROUP='Radiologist' order by USERNAME"); ResultSet rs = ps.executeQuery())
      {
        while(rs.next())
        {
          final String newValue = rs.getString("USERNAME");
          if(null != newValue)
          {
            final boolean newMatch = newValue.equals(value);
            // The selected flag is reset for every row, so only a row equal to the stored author
            // gets the selected attribute.
            selected = newMatch;

            matched |= newMatch;
            ret += optIndent + "<option value=\"" + Helper.htmlEncode(newValue) + "\""
                + (selected ? " selected" : "")
                + "> " + IMType.getTypeFor("PN").displayText(newValue) + "\n";
          }
        }
      }
      catch(SQLException e) { Helper.ERRORLOG("RadiologistInputMacro.getHtml", Helper.toString(e)); }

      // A non-null author that no query row matched, or that a failed query never reached, is
      // appended last as a selected option, so saving the form keeps it; for example, an author
      // "smith" who is not returned by the query still appears.
      if (!matched) {
        ret += optIndent + "<option value=\"" + Helper.htmlEncode(value) + "\""
            + " selected> "
            + IMType.getTypeFor("PN").displayText(value) + "\n";
      }

      ret += unIndent(optIndent) + "</select>\n";
      return ret;
    } else {
      return IMType.getTypeFor("PN").displayText((null==value) ? "" : value);
    }
  }

  /**
   * Returns the field name as displayed in the user interface.
   */
  protected String getFieldName() {
      return "radiologist";
  }

  /**
   * Returns the field value to be displayed in the GUI.
   */
  protected String getValue(LayoutDataSource ds) {
      return ds.getValue("addendum", "author");
  }

  /**
   * Returns the FieldPointer object identifying the field represented by this
   * macro.
   */
  public FieldPointer getFieldPointer() {
      return new FieldPointer("addendum", "author");
  }

    /**
     *  Initialises the macro instance. Does nothing.
     */
    public void init() throws IMException {}
}
