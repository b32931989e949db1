/*
 * Stand-in for the host's session filter "nx-jwt", which the code's filter chains name: a request without a login of
 * its own that carries a valid session token (the NXSESSIONID cookie JwtHelper makes) goes on as the token's user,
 * and the token is renewed unless a JwtRefreshExemption names the path. Any other token is ignored.
 */
package org.sonatype.nexus.security.internal;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.security.JwtHelper;
import org.sonatype.nexus.security.JwtRefreshExemption;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
@WebFilter(filterName = JwtSessionFilter.NAME)
public class JwtSessionFilter
    implements Filter
{
  public static final String NAME = "nx-jwt";

  private final JwtHelper jwtHelper;

  private final ObjectProvider<JwtRefreshExemption> exemptions;

  public JwtSessionFilter(final JwtHelper jwtHelper, final ObjectProvider<JwtRefreshExemption> exemptions) {
    this.jwtHelper = jwtHelper;
    this.exemptions = exemptions;
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    PrincipalCollection principals = SecurityUtils.getSubject().getPrincipal() != null ? null
        : Arrays.stream(httpRequest.getCookies() == null ? new Cookie[0] : httpRequest.getCookies())
            .filter(cookie -> JwtHelper.JWT_COOKIE_NAME.equals(cookie.getName()))
            .map(cookie -> jwtHelper.verifyJwt(cookie.getValue())).filter(found -> found != null)
            .findFirst().orElse(null);
    if (principals == null) {
      chain.doFilter(request, response);
      return;
    }
    Subject session = new Subject.Builder().principals(principals).authenticated(true).buildSubject();
    String path = httpRequest.getRequestURI();
    if (exemptions.stream().noneMatch(exemption -> path.endsWith(exemption.getPath()))) {
      ((HttpServletResponse) response).addCookie(jwtHelper.createJwtCookie(session, request.isSecure()));
    }
    try {
      session.associateWith(() -> {
        chain.doFilter(request, response);
        return null;
      }).call();
    }
    catch (IOException | ServletException | RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }
}
