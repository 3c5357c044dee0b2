package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Image buttons of the layout pages; the images are /images/NAME.gif.
 */
public class JSHelper
{
  public static String getJsButton(IMSession session, String image, String alt) {
    return getJsButton(session, image, 0, 0, alt, alt);
  }

  /**
   * A width or height of 0 keeps the image's natural size.
   */
  public static String getJsButton(IMSession session, String image, int width, int height, String alt, String title) {
    return "<img src=\"/images/" + image + ".gif\" alt=\"" + Helper.htmlEncode(alt) + "\" title=\"" + Helper.htmlEncode(title) + "\"" +
           ((width > 0) ? " width=" + width : "") + ((height > 0) ? " height=" + height : "") + " border=0>";
  }

  public static String getJsButtonLink(IMSession session, String jsCode, String image, int width, int height, String alt) {
    return "<a href=\"javascript:" + jsCode + "\">" + getJsButton(session, image, width, height, alt, alt) + "</a>";
  }
}
