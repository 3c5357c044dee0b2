/*
 * A filter that only hands its select type to IMFilter.
 */
package mellevex.filters;

public class IMFilterSearch extends IMFilter
{
  public IMFilterSearch(int selectType)
  {
    super(selectType);
  }
}
