package mellevex.filters;

/**
 * A search filter of a field type; it keeps the select type it was made for.
 */
public abstract class IMFilter
{
  protected int m_iSelectType;

  public IMFilter(int selectType)
  {
    m_iSelectType = selectType;
  }
}
