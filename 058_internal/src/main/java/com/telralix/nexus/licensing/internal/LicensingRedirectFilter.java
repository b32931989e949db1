/*
 * Guards every request path while a license is required but not valid: a few login, status,
 * license, support and UI paths pass, the rest of /service, /content and /repository get a 402
 * error, and anything else passes. The license is read from the provider on each request rather
 * than held by the filter, so a change in its state applies from the next request. Outside that
 * invalid state the filter adds nothing and simply continues the chain.
 */
package com.telralix.nexus.licensing.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Forces minimal access if license is not verified or detected/required.
 */
@ConditionalOnEdition(pro = true, community = true)
@WebFilter("/*")
@Order(-1610612736)
@Component
@Singleton
public class LicensingRedirectFilter
    extends ComponentSupport
    implements Filter
{
  /**
   * Resolved anew inside doFilter on every request, so no license state is kept between requests.
   */
  private final Provider<ApplicationLicense> applicationLicense;

  @Inject
  public LicensingRedirectFilter(final Provider<ApplicationLicense> applicationLicense) {
    this.applicationLicense = Preconditions.checkNotNull(applicationLicense);
  }

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException {
    // noop
  }

  @Override
  public void destroy() {
    // noop
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    ApplicationLicense license = this.applicationLicense.get();
    // When no license is required, or the license is valid, the whole block is skipped and the
    // request goes straight to the chain.
    if (license.isRequired() && !license.isValid()) {
      log.trace("License is invalid");

      HttpServletRequest httpRequest = ((HttpServletRequest) request);
      HttpServletResponse httpResponse = ((HttpServletResponse) response);

      String contextPath = httpRequest.getContextPath();
      String requestUri = httpRequest.getRequestURI();
      // Removes the context path so the prefix checks work under any mount point; for example,
      // context "/nexus" and URI "/nexus/service/extdirect" give "/service/extdirect", while a
      // root context ("") leaves the URI unchanged.
      String requestPath = requestUri.substring(contextPath.length(), requestUri.length());
      log.trace("Request path: {}", requestPath);

      // Branch order matters: the allowed /service prefixes must be tested before the general
      // /service denial, or session login and license upload would also get 402.
      boolean allow;

      // login/session
      if (requestPath.startsWith("/service/rapture/session") ||
          // status
          requestPath.startsWith("/service/local/status") ||
          // ext-direct
          requestPath.startsWith("/service/extdirect")) {
        allow = true;
      }
      //  Allow access to License Validation
      else if (requestPath.startsWith("/service/rest/beta/system/license") ||
          requestPath.startsWith("/service/rest/v1/system/license")) {
        allow = true;
      }
      // allow access to support ZIP
      else if (requestPath.startsWith("/service/rest/v1/support")) {
        allow = true;
      }
      // allow access to support ZIP download
      else if (requestPath.startsWith("/service/rest/wonderland/download/") &&
          requestPath.matches(".*/support-.*\\.zip$")) {
        allow = true;
      }
      // disallow other '/service' paths
      else if (requestPath.startsWith("/service") ||
          // disallow '/content' paths
          requestPath.startsWith("/content") ||
          // disallow '/repository' paths
          requestPath.startsWith("/repository")) {
        // These are bare prefix tests with no trailing slash, so a path like "/contentx" is denied
        // as well.
        allow = false;
      }
      else {
        // Paths under none of the denied prefixes, such as UI pages and static assets, stay
        // reachable.
        allow = true;
      }
      if (!allow) {
        log.trace("Deny: {}", requestPath);
        // signal to client that request not allowed until license is valid
        httpResponse.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "Invalid license");
        // Returning without calling the chain means no later filter or servlet sees a denied
        // request.
        return;
      }
    }

    chain.doFilter(request, response);
  }
}
