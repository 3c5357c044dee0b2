/*
 * A select filter that hands its select type on to IMFilter unchanged.
 */
package mellevex.filters;

public class IMFilterSearchSelect extends IMFilter
{
  public IMFilterSearchSelect(int selectType)
  {
    super(selectType);
  }
}
