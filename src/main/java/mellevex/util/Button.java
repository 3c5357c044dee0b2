package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Image buttons written through document.write; extra is already escaped for a JavaScript string.
 */
public class Button
{
  public static String getJsButton(IMSession session, String image, String extra) {
    return "<script language=\"JavaScript\">document.write(\"<img src=\\\"/images/" + image + ".gif\\\" border=0" + extra + ">\");</script>";
  }
}
