package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * Base of the macros that render a button.
 */
public abstract class ButtonMacro extends Macro
{
  public ButtonMacro(LayoutPart parent)
  {
    super(parent);
  }
}
