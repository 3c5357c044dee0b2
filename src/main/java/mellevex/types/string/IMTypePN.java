package mellevex.types.string;

import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * Person name, stored as DICOM Family^Given^Middle.
 */
public class IMTypePN extends IMType {

  /**
   * "Family^Given^Middle" gives "Family, Given Middle"; without "^" unchanged; null gives "".
   */
  public String displayOrdinaryText(String pn) {
    if (null == pn) return "";
    if (-1 == pn.indexOf('^')) return pn;
    String[] parts = pn.split("\\^");
    String rest = "";
    for (int i = 1; i < parts.length; i++) {
      if (0 < parts[i].length()) rest = ("".equals(rest)) ? parts[i] : rest + " " + parts[i];
    }
    return ("".equals(rest)) ? parts[0] : parts[0] + ", " + rest;
  }

  public String displayText(String text) {
    return Helper.htmlEncode(displayOrdinaryText(text));
  }
}
