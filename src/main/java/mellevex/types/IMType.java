package mellevex.types;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The plain text type, and the registry of the types by VR code. Subclasses override.
 */
public class IMType {

  private static final String[] PACKAGES = {"string", "date", "flag", "enumeration"};

  private static final Map<String, IMType> m_types = new HashMap<String, IMType>();

  /**
   * Returns the one instance for the code: class IMType<vr> of the first type package that holds
   * it, else a plain IMType.
   */
  public static synchronized IMType getTypeFor(String vr) {
    if (null == vr) vr = "";
    IMType type = m_types.get(vr);
    if (null != type) return type;
    for (int i = 0; i < PACKAGES.length && null == type; i++) {
      try {
        type = (IMType) Class.forName("mellevex.types." + PACKAGES[i] + ".IMType" + vr).getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException e) {
        // not in this package
      } catch (Exception e) {
        Helper.ERRORLOG("IMType::getTypeFor", "Type " + vr + ": " + Helper.toString(e));
      }
    }
    if (null == type) type = new IMType();
    Helper.DEBUG("IMType::getTypeFor", vr + " -> " + type.getClass().getName());
    m_types.put(vr, type);
    return type;
  }

  /**
   * Returns the type of the colid's VR.
   */
  public static IMType getTypeForColid(String colid) {
    return getTypeFor(IMBaseFieldManager.staticGetVR(colid));
  }

  /**
   * Returns parameter "qi_" + formName + "_" + section ("qi_" + formName without a section),
   * "" when missing.
   */
  public static String getParameterValue(HttpServletRequest request, String formName, String section) {
    String name = "qi_" + formName;
    if (null != section && 0 < section.length()) name = name + "_" + section;
    String value = request.getParameter(name);
    return (null == value) ? "" : value;
  }

  public String displayText(String text) {
    return Helper.htmlEncode(text);
  }

  public String display(String text) {
    return displayText(text);
  }

  /**
   * A text input; size, maxlength and onChange from inputLength, maxValueLength and onChangeUrl.
   */
  public String input(String parameterName, String value,
                      boolean action, IMSession session, Properties requestedParameters)
                      throws IOException {
    if (null == requestedParameters) requestedParameters = new Properties();
    StringBuffer text = new StringBuffer("<INPUT type=\"text\" name=\"" + Helper.htmlEncode(parameterName)
                                         + "\" value=\"" + Helper.htmlEncode(value) + "\"");
    String size = requestedParameters.getProperty("inputLength");
    String max = requestedParameters.getProperty("maxValueLength");
    String onChange = requestedParameters.getProperty("onChangeUrl");
    if (null != size) text.append(" size=\"" + Helper.htmlEncode(size) + "\"");
    if (null != max) text.append(" maxlength=\"" + Helper.htmlEncode(max) + "\"");
    if (null != onChange) text.append(" onChange=\"" + Helper.htmlEncode(onChange) + "\"");
    text.append(">");
    return text.toString();
  }

  /**
   * input of "qi_" + formName, plus the hidden marker "qm_" + formName that tells a save the
   * field was on the form even when nothing of it is submitted.
   */
  public String inputField(String formName, String value, Properties extraPar,
                           IMBaseFieldManager fieldManager, boolean action, IMSession session)
                           throws IOException {
    return input("qi_" + formName, value, action, session, extraPar)
           + "<INPUT type=\"hidden\" name=\"qm_" + Helper.htmlEncode(formName) + "\" value=\"1\">";
  }

  /**
   * Returns the submitted value of the field: the "qi_" parameter.
   */
  public String convertNewValue(HttpServletRequest request, String formName) throws IMException {
    return getParameterValue(request, formName, null);
  }
}
