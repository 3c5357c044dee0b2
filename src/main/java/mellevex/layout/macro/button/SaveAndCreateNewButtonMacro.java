/*
 * Renders a save-and-create-new button that submits the page's saveForm with the operation
 * 'SaveAndCreateNew'. The button appears only in "editonly" display mode; every other mode gets a
 * non-breaking space. The macro reads no properties, so init and checkProperties do nothing.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class SaveAndCreateNewButtonMacro extends ButtonMacro {
  public void init() throws IMException {
  }

  public void checkProperties() throws IMException {
  }

  /**
   * Returns the HTML of this button.
   * @param prefix  a String printed as a prefix to the actual output.
   */
  public String getHtml(String prefix, String displayMode, LayoutDataSource curLSource, String oLabelClass) {
    if (displayMode.equals("editonly")) {
      StringBuffer resBuf = new StringBuffer(1024);
      resBuf.append(prefix + "<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndCreateNew');\" ");
      resBuf.append("onMouseOver=\"window.status='Save and create new'; return true\">");
      // "SaveClone" is the image name of the button, and the empty string adds no extra
      // attributes.
      resBuf.append(Button.getJsButton(curLSource.getSession(), "SaveClone", ""));
      resBuf.append("</a>\n");
      return resBuf.toString();
    }
    else {
      return "&nbsp;";
    }
  }

  // ** constructors and initialization

  public SaveAndCreateNewButtonMacro(LayoutPart parent) {
    super(parent);
  }
}
