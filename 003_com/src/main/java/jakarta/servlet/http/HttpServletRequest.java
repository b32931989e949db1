/*
 * Request contract adding header, path, session and login accessors to ServletRequest, while
 * cookies come back as javax Cookie objects, so callers mix jakarta and javax types.
 */
package jakarta.servlet.http;

import jakarta.servlet.ServletRequest;

import java.util.Enumeration;

import javax.servlet.http.Cookie;

@Deprecated
public interface HttpServletRequest extends ServletRequest {
  HttpSession getSession();

  /**
   * Overload of the no-argument getSession; the flag passes the caller's create choice.
   */
  HttpSession getSession(boolean create);

  HttpServletMapping getHttpServletMapping();

  String changeSessionId();

  String getAuthType();

  String getContentType();

  String getContextPath();

  long getDateHeader(String name);

  String getHeader(String name);

  Enumeration<String> getHeaderNames();

  Enumeration<String> getHeaders(String name);

  int getIntHeader(String name);

  String getMethod();

  String getPathInfo();

  String getPathTranslated();

  String getQueryString();

  String getRemoteUser();

  String getRequestedSessionId();

  String getRequestURI();

  StringBuffer getRequestURL();

  String getServletPath();

  boolean isRequestedSessionIdFromCookie();

  boolean isRequestedSessionIdFromURL();

  boolean isRequestedSessionIdValid();

  boolean isUserInRole(String role);

  void login(String username, String password);

  void logout();

  /**
   * Differs from isRequestedSessionIdFromURL only in the case of "Url"; implementers must supply
   * both.
   */
  boolean isRequestedSessionIdFromUrl();

  Cookie[] getCookies();
}
