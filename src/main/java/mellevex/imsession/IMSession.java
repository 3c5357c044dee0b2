package mellevex.imsession;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The state of one signed-in user: session variables, rights and the current request.
 */
public class IMSession
{
  public Properties sessionVariables = new Properties();
  public HttpServletRequest request;
  public IMRequest imRequest;
  public String regID;
  public String regRights;

  /**
   * @param request the current request, or null
   */
  public IMSession(HttpServletRequest request)
  {
    this.request = request;
    this.imRequest = new IMRequest(request);
  }

  /**
   * Returns the request URI and its query, or "" without a request.
   */
  public String getDescribingURLString() {
    if (request == null) return "";
    String query = request.getQueryString();
    return request.getRequestURI() + "?" + ((query == null) ? "" : query);
  }
}
