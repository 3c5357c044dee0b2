package mellevex.types.flag;

import mellevex.exception.IMException;
import mellevex.types.IMType;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A set of flags, drawn as checkboxes named "qi_" + formName + "_r".
 */
public class IMTypeFlag extends IMType {

  /**
   * Collects the ticked values, each under its own name, and converts them.
   */
  public String convertNewValue(HttpServletRequest request, String formName) throws IMException {
    Properties p = new Properties();
    String[] values = request.getParameterValues("qi_" + formName + "_r");
    if (null != values) {
      for (int i = 0; i < values.length; i++) p.setProperty(values[i], values[i]);
    }
    return convertInput(p);
  }

  /**
   * Joins the values.
   */
  public String convertInput(Properties requestedParameters) {
    StringBuffer flags = new StringBuffer();
    for (Enumeration e = requestedParameters.propertyNames(); e.hasMoreElements(); ) {
      flags.append(requestedParameters.getProperty((String) e.nextElement()));
    }
    return flags.toString();
  }
}
