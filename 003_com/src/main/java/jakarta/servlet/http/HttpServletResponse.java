/*
 * Response contract whose single method takes a javax-package Cookie.
 */
package jakarta.servlet.http;

import javax.servlet.http.Cookie;

@Deprecated
public interface HttpServletResponse {
  void addCookie(Cookie cookie);
}
