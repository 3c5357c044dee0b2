package mellevex.layout.macro.input;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Base for macros bound to one field. It supplies mandatory checking and a CSS class that reflects
 * the validator's mandatory status for that field.
 */
public abstract class InputMacro extends Macro
{

  protected static final String REFRESH = "refresh";

    /**
     * Returns the field value to be displayed in the GUI.
     */
    protected abstract String getValue(LayoutDataSource ds);

    /**
     * Returns the field name as displayed in the user interface.
     */
    protected String getFieldUIName(String colid) {
        return IMBaseFieldManager.staticGetUiName(colid);
    }

    /**
     * Returns the field name to be displayed in the GUI.
     */
    protected abstract String getFieldName();

    /**
     * Returns the FieldPointer object identifying the field represented by this
     * macro.
     */
    public abstract FieldPointer getFieldPointer();

    /**
     * Default constructor.
     *
     * @param parent The parent LayoutPart.
     */
    public InputMacro(LayoutPart parent)
    {
        super(parent);
    }

    public void checkMandatory(Validator validator)
    {
        String value = getValue(validator.getDataSource());
        // Null and empty both count as missing. The validator receives the field pointer and the
        // field's display name.
        if ((value == null) || (value.length() < 1)) validator.checkMand(getFieldPointer(), getFieldName());
    }



    /**
     * Returns the class name of the CSS style to be used.
     */
    public String getStyleClass(String indent) {
        // Without a validator on the root there is no mandatory status, so no class is returned.
        if (this.getRoot().getValidator() == null) return "";
        String status = this.getRoot().getValidator().getMandStatus(getFieldPointer());
        if ("warning".equals(status)) {
            return "LayoutInputMandatoryWarning";
        } else if ("error".equals(status)) {
            return "LayoutInputMandatoryError";
        } else {
            return "";
        }
    }

}
