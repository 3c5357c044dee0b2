package mellevex.types.enumeration;

import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * Addendum status, in order: CREATED, DICTATED, TRANSCRIBED, PRELIMINARY, FINAL.
 */
public class IMTypesi extends IMType {

  private static final String[] STATUSES = {"CREATED", "DICTATED", "TRANSCRIBED", "PRELIMINARY", "FINAL"};

  private static final String FINAL = "FINAL";

  private static int indexOf(String statid) {
    for (int i = 0; i < STATUSES.length; i++) {
      if (STATUSES[i].equals(statid)) return i;
    }
    return -1;
  }

  /**
   * Returns the known status code, CREATED otherwise.
   */
  public String getPBStatus(String statid) {
    int i = indexOf(statid);
    return (-1 == i) ? STATUSES[0] : STATUSES[i];
  }

  public String displayText(String text) {
    return getPBStatus(text);
  }

  /**
   * A select of the statuses, the current one selected. FINAL is left out when noApprove, and the
   * statuses before the current one unless admin; the current one is always there.
   */
  public String input(String name, String statid, boolean noApprove, boolean admin) {
    int current = indexOf(getPBStatus(statid));
    StringBuffer text = new StringBuffer("<select name=\"" + Helper.htmlEncode(name) + "\">\n");
    for (int i = 0; i < STATUSES.length; i++) {
      boolean shown = (i == current) || ((admin || i > current) && !(noApprove && FINAL.equals(STATUSES[i])));
      if (shown) {
        text.append("<option value=\"" + STATUSES[i] + "\"" + (i == current ? " selected" : "") + ">" + STATUSES[i] + "\n");
      }
    }
    text.append("</select>");
    return text.toString();
  }
}
