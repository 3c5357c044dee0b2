/*
 * Renders the status selector for an addendum's statid column in editonly mode, together with
 * hidden fields and a script line that attaches doChange as the selector's onchange handler.
 * Outside editonly mode, or for a ReportDataSource reporting isFinal(), only a non-breaking space
 * is emitted.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.util.Helper;

public class StatusInputMacro extends InputMacro
{
  /**
   * Constructor - gets the parent LayoutPart.
   *
   * @param parent The parent LayoutPart
   */
  public StatusInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  public void checkProperties() throws IMException {}


  public String getHtml(String indent, String mode, LayoutDataSource dsource, String fileServlet)
  {
    if (!"editonly".equals(mode) || (dsource instanceof ReportDataSource && ((ReportDataSource)dsource).isFinal())) return indent + "&nbsp";
    boolean bAdmin = "true".equals(dsource.getSession().sessionVariables.getProperty("bAdminRight"));
    boolean bPB = "true".equals(dsource.getSession().sessionVariables.getProperty("bApproveRight"));
    // A missing status defaults to CREATED and a missing type to AMENDMENT; the type is
    // upper-cased before it goes into its hidden field.
    String statid = dsource.getValue("addendum", "statid", "CREATED");
    String typeid = dsource.getValue("addendum", "typeid", "AMENDMENT").toUpperCase();
    String sopiuid = dsource.getValue("addendum", "sopiuid");
    // The _orig field carries getPBStatus() of the current status next to the editable status
    // field.
    String buf = indent + "<INPUT TYPE=HIDDEN NAME=" + dsource.getFormInputName("addendum", "statid") + "_orig value=\"" + ((IMTypesi) IMType.getTypeFor("si")).getPBStatus(statid) + "\">\n";
    // Users without the bApproveRight session flag get true as input()'s third argument, and the
    // bAdminRight flag is passed as the fourth.
    buf += indent + ((IMTypesi) IMType.getTypeFor("si")).input(dsource.getFormInputName("addendum", "statid"), statid, !bPB, bAdmin) + "\n";
    if (sopiuid != null) { buf += indent + "<INPUT TYPE=HIDDEN NAME=\"" + dsource.getFormInputName("addendum", "sopiuid") + "\" VALUE=\"" + Helper.htmlEncode(sopiuid) + "\">\n"; }
    buf += indent + "<INPUT TYPE=HIDDEN NAME=\"" + dsource.getFormInputName("addendum", "typeid") + "\" VALUE=\"" + Helper.htmlEncode(typeid) + "\">\n";
    buf += indent + "<SCRIPT language=\"JavaScript\">\n";
    indent = indent(indent);
    // The handler is bound through self.document.saveForm, so the select must be rendered inside a
    // form named saveForm.
    buf += (indent + "self.document.saveForm." + dsource.getFormInputName("addendum", "statid") + ".onchange = doChange;\n");
    indent = unIndent(indent);
    buf += (indent + "</SCRIPT>\n");
    return buf;
  }


    /**
     * Returns the field name to be displayed in the GUI.
     */
    protected String getFieldName() {
        return "status";
    }

    /**
     * Returns a fixed placeholder value, so the field never counts as empty.
     */
    protected String getValue(LayoutDataSource ds) {
        // Because this value is never empty, the checkMandatory() inherited from InputMacro never
        // calls checkMand() for the status field.
        return "X";
    }

    /**
     * Returns the FieldPointer object identifying the field represented by this
     * macro.
     */
    public FieldPointer getFieldPointer() {
        return new FieldPointer("addendum", "statid");
    }

    /**
     *  Initialises the macro instance. Does nothing.
     */
    public void init() throws IMException {}

}
