package mellevex.layout;

import mellevex.layout.validator.Validator;

/**
 * The root part of a layout. Its property "table" names the table of the root record.
 */
public class LayoutRoot extends LayoutPart
{
  private String m_sFullLayoutType;
  private Validator m_validator = null;

  public LayoutRoot(String fullLayoutType)
  {
    super(null);
    m_sFullLayoutType = fullLayoutType;
  }

  public String getLayoutType() {
    return getShortLayoutType(m_sFullLayoutType);
  }

  public String getFullLayoutType() {
    return m_sFullLayoutType;
  }

  public Validator getValidator() {
    return m_validator;
  }

  public void setValidator(Validator validator) {
    m_validator = validator;
  }
}
