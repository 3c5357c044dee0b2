/*
 * Renders a foreign ID field as a read-only text box showing the display value of the referenced
 * row, a hidden input carrying the ID, and a button that opens a value selector popup. The table,
 * column and display settings come from the inherited ForeignIDInputMacro fields, and
 * getDispVals() supplies the display rows, whose second or third entry is shown. In any case other
 * than an editable field in editonly mode, only that display text is returned, HTML-encoded.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.List;
import java.util.Properties;

public class PopupIDSelectorInputMacro extends ForeignIDInputMacro
{
  private static final String FORMFIELDDISPPREFIX = "_FFDP_";
  protected static final String STARTWITHFILTER = "startwithfilter";

  /**
   * Constructor - gets the parent LayoutPart.
   *
   * @param parent The parent LayoutPart
   */
  public PopupIDSelectorInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  public PopupIDSelectorInputMacro(LayoutPart parent, Properties prop) throws IMException
  {
    super(parent);
    // The given properties are assigned before checkProperties() so that the check runs on them
    // rather than on an empty set.
    this.properties = prop;
    
    checkProperties();
  }

  public String getHtml(String indent, String mode, LayoutDataSource dataSource, String fileSourceServlet)
  {
    if (!(dataSource instanceof DBLayoutDataSource)) {
      throw new RuntimeException("PopupIDSelectorInputMacro should be used with a DBLayoutDataSource.");
    }

    // Key lookup
    String ID = dataSource.getValue(m_sIDTableName, m_sIDColid);

    // edit mode
    if (mode.equals("editonly") && dataSource.isEditable(m_sIDTableName, m_sIDColid)) {
      // Set up field names
      String idFormFieldName = dataSource.getFormInputName(m_sIDTableName, m_sIDColid);
      // Drops as many leading characters as "_FFP_" has, five, so for a form name "_FFP_abc" the
      // popup input ID and display box suffix become "abc".
      String idqFormFieldName = idFormFieldName.substring("_FFP_".length());

      String inputFormFieldName = "qe_" + idFormFieldName;   // for queryForm
      String dispInputFieldName = FORMFIELDDISPPREFIX + idqFormFieldName;
      String dispValue = "";

      if (ID == null) {
        ID = "";
      } else if (ID.length() > 0) {
        List dispValues = getDispVals(ID, (DBLayoutDataSource) dataSource);
        if (dispValues.size() > 0) {
          // Entry 1 of the first display row is shown when m_bdisplayAll is set, otherwise entry
          // 2; with no rows the box stays empty.
          dispValue = ((String[]) dispValues.get(0))[m_bdisplayAll ? 1 : 2];
        }
      }
      // display text box with link to the value selector popup
      StringBuffer out = new StringBuffer();
      out.append("<table cellpadding=0 cellspacing=0><tr>\n");
      out.append("<td><input type=text id=" + dispInputFieldName + " readonly=true value=\"" +
                    Helper.htmlEncode(dispValue) + "\"></td>\n");
      out.append("<td>&nbsp;&nbsp;<input type=hidden name=\"" + inputFormFieldName +
                    "\" id=\"" + inputFormFieldName + "\" value=\"" + Helper.htmlEncode(ID) + "\">\n");
      StringBuffer link = new StringBuffer("void IMpopup('/scheduler/valueSelectorPopupTable.jsp?" +
                                           "cTable=" + m_sDispTableName + "&" +
                                           "cIDField=" + m_sDispIDColid + "&" +
                                           "cInputID=" + Helper.URLEncode(Helper.URLEncode(idqFormFieldName)));
      for (int i = 0; i < m_lDispColids.size(); i++) {
        link.append("&cDispField=" + m_lDispColids.get(i));
      }

      if (m_bshouldRefresh) { link.append("&cDoRefresh=true"); }
      // Filters start enabled unless the property is exactly "false", so an absent property also
      // adds cStartWithFilters=true.
      if (!"false".equals(this.getProperty(STARTWITHFILTER))) { link.append("&cStartWithFilters=true"); }
      if (m_bdisplayAll) { link.append("&cDisplayAll=true"); }
      // Add the query used to adjust the result of the popup
      if ((m_lAdjustColids != null) && (m_lAdjustColids.size() > 0)) {
        // The adjust query from getqueryURL() is only sent when adjust columns are configured, and
        // it is URL-encoded twice like the input ID.
        link.append("&cAdjustQuery=" + Helper.URLEncode(Helper.URLEncode(getqueryURL(dataSource))));
      }
      String joinPath = this.getProperty("joinpath");
      if ((joinPath != null) && (joinPath.length() > 0)) { link.append("&cJoinPath=" + joinPath); }

      // Height and width can be specified in the layout file. If not specified, the values 800 and
      // 400 are used.
      String popupWidth = this.getProperty("width", "800");
      String popupHeight = this.getProperty("height", "400");
      // The leading quote closes the URL string literal opened in the IMpopup call, followed by
      // the window name and size; with no properties set, this gives an 800 by 400 window.
      link.append("', 'Value_selector', " + popupWidth + ", " + popupHeight + ")");
      out.append(JSHelper.getJsButtonLink(dataSource.getSession(), link.toString(), "dotdotButton", 0, 0, "select value"));
      out.append("</td>\n");

      // Display option to create new patient
      if (m_baddNew && mode.equals("editonly")) {
        // The create-patient button is only offered when the display table is the one named by the
        // SCHEDULERPATIENTTBL environment setting; it submits the save form with the action
        // SaveNewPatient.
        if (IMEnv.getEnv("SCHEDULERPATIENTTBL").equals(m_sDispTableName)) {
          out.append("<td>&nbsp;&nbsp;");
          out.append("<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveNewPatient');\"> ");
          out.append(JSHelper.getJsButton(dataSource.getSession(), "newButton", 0, 0, "Create New Patient", "Create New Patient"));
          out.append("</a></td>\n");
        }
      }

      out.append("</tr></table>\n");

      return out.toString();
    }
    // view mode
    // Only the display value is relevant in this case
    else {
      // In view mode an ID without a display row shows a blank cell; otherwise the first display row is shown.
      List dispValues = (ID == null) ? null : getDispVals(ID, (DBLayoutDataSource) dataSource);
      if ((dispValues == null) || (dispValues.size() == 0)) {
        return "&nbsp;";
      } else {
        if (m_bdisplayAll) {
          return Helper.htmlEncode(((String[]) dispValues.get(0))[1]);
        } else {
          return Helper.htmlEncode(((String[]) dispValues.get(0))[2]);
        }
      }
    }
  }

}
