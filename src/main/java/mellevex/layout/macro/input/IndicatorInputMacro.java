/*
 * Renders the normality indicator stored in the addendum table's normality column. A type of
 * "external" yields an empty string, and a disabled normality display yields a non-breaking space.
 * Otherwise, an editable field in editonly mode becomes a hidden input driven by a checkbox, and
 * every other case becomes the configured normal or abnormal text. Mandatory checks and validator
 * styling use the fixed label, value and pointer returned by the accessor methods.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.enumeration.IMTypeni;
import mellevex.util.Helper;

public class IndicatorInputMacro extends InputMacro
{
  /**
   * Constructor - gets the parent LayoutPart.
   *
   * @param parent The parent LayoutPart
   */
  public IndicatorInputMacro(LayoutPart parent)
  {
    super(parent);
  }


  public void checkProperties() throws IMException {}


  public String getHtml(String indent, String mode, LayoutDataSource dsource, String fileServlet)
  {
    if (isInType("external")) return "";
    if (!IMTypeni.isNormalityShown()) { return indent + "&nbsp;\n"; }
    String normNm = dsource.getFormInputName("addendum", "normality");
    String normValue = dsource.getValue("addendum", "normality");
    if (!isInType("external")) {
    if (mode.equals("editonly") && dsource.isEditable("addendum", "normality")) {
      // An empty value, or one whose numeric form is 0, counts as unset and takes the edit
      // default: NORMAL when isNormalByDefault() holds, otherwise ABNORMAL.
      if ((normValue == null) || (normValue.length() == 0) || (IMTypeni.getNumeric(normValue) == 0)) { normValue = (IMTypeni.isNormalByDefault()) ? "NORMAL" : "ABNORMAL"; }
      StringBuffer buf = new StringBuffer("");
      buf.append(indent + "<input type=hidden name=\"" + normNm + "\" value=\"" + Helper.htmlEncode(normValue) + "\">\n");
      // The checkbox has no name, so only the hidden field is submitted; the checkbox's onChange
      // handler copies NORMAL or ABNORMAL into that hidden field.
      buf.append(indent + "<nobr>" + IMTypeni.getNormalityLabel() +
                 " <input type=checkbox onChange=\"" + normNm +
                 ".value=this.checked?'NORMAL':'ABNORMAL';\"" +
                 ("NORMAL".equals(normValue) ? " checked" : "") + "></nobr>\n");
      return buf.toString();
    }
    }
    // In display, unset values use isUnknownNormal() rather than the edit default, so the two
    // modes can show different states for the same empty value.
    if ((normValue == null) || (normValue.length() == 0) || (IMTypeni.getNumeric(normValue) == 0)) { normValue = (IMTypeni.isUnknownNormal()) ? "NORMAL" : "ABNORMAL"; }
    return indent + (("NORMAL".equals(normValue)) ? IMTypeni.getNormalValue() : IMTypeni.getAbnormalValue());
  }




  /**
     * Returns the field name to be displayed in the GUI.
     */
    protected String getFieldName() {
        return IMTypeni.getNormalityLabel();
    }

    /**
     * Returns the field value to be displayed in the GUI.
     */
    protected String getValue(LayoutDataSource ds) {
        return ds.getValue("addendum", "normality");
    }

    /**
     * Returns the FieldPointer object identifying the field represented by this
     * macro.
     */
    public FieldPointer getFieldPointer() {
        return new FieldPointer("addendum", "normality");
    }

    /**
     *  Initialises the macro instance. Does nothing.
     */
    public void init() throws IMException {}
}
