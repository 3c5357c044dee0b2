/*
 * Looks up request values by name. Values put with setProperty override the servlet request's
 * parameters, and with a null request only those properties exist. getVal takes the first entry of
 * getVals, so a missing name or an empty array gives null.
 */
package mellevex.imsession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The values of one request: properties set while it is handled come before its parameters.
 */
public class IMRequest
{
  private HttpServletRequest m_request;
  private Map<String, String[]> m_properties = new HashMap<String, String[]>();

  public IMRequest(HttpServletRequest request)
  {
    m_request = request;
  }

  public void setProperty(String name, String value) {
    m_properties.put(name, new String[] { value });
  }

  public void setProperty(String name, String[] values) {
    m_properties.put(name, values);
  }

  public String getVal(String name) {
    String[] values = getVals(name);
    return ((values == null) || (values.length == 0)) ? null : values[0];
  }

  public String getVal(String name, String dflt) {
    String value = getVal(name);
    return (value == null) ? dflt : value;
  }

  public String[] getVals(String name) {
    // Uses containsKey rather than a null check, so a property set to a null array hides the
    // parameter and getVals returns null.
    if (m_properties.containsKey(name)) return m_properties.get(name);
    return (m_request == null) ? null : m_request.getParameterValues(name);
  }
}
