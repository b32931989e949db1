/*
 * Base Shiro authentication filter for the OIDC endpoints. onPreHandle checks whether a realm
 * named "OAuth2Realm" is among the security manager's realms. If it is, the request goes to the
 * subclass's onPreHandle together with the context provider; if not, Shiro's standard check for an
 * authenticated subject decides. Subclasses also get the OIDC client, the base URL manager and a
 * builder that joins the detected base URL with the callback path. Any exception passed to
 * afterCompletion is logged before Shiro's own completion handling runs.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.oauth2.api.OidcApiClient;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlManager;

public abstract class AbstractOidcFilter
    extends AuthenticationFilter
{
  /**
   * The logger is named after the concrete subclass, because getClass() is resolved at runtime.
   */
  protected final Logger log = LoggerFactory.getLogger(getClass());

  public static final String OAUTH_CALLBACK = "oidc/callback";

  public static final String[] OIDC_SCOPES = {"openid", "profile", "email"};

  public static final String CALLBACK_URL_FORMAT = "%s/%s";

  public static final String HEADER_LOCATION = "Location";

  private final OAuth2ApiContextProvider requestContextProvider;

  private final BaseUrlManager baseUrlManager;

  private final OidcApiClient oidcApiClient;

  protected AbstractOidcFilter(
      final BaseUrlManager baseUrlManager,
      final OAuth2ApiContextProvider requestContextProvider,
      final OidcApiClient oidcApiClient)
  {
    this.requestContextProvider = Preconditions.checkNotNull(requestContextProvider);
    this.baseUrlManager = Preconditions.checkNotNull(baseUrlManager);
    this.oidcApiClient = Preconditions.checkNotNull(oidcApiClient);
  }

  @Override
  public boolean onPreHandle(
      final ServletRequest servletRequest,
      final ServletResponse servletResponse,
      final Object mappedValue)
      throws Exception
  {
    // These casts assume an HTTP servlet container; a non-HTTP request would fail here with a
    // ClassCastException.
    var request = (HttpServletRequest) servletRequest;
    var response = (HttpServletResponse) servletResponse;
    log.debug("Calling OAuth endpoint {}", request.getServletPath());
    // With the realm disabled, the inherited onPreHandle lets the request through when the subject
    // is authenticated and otherwise calls onAccessDenied below.
    if (!isOAuth2RealmEnabled()) {
      log.debug("OAuth2 Realm is disabled, do not redirect to the configured oauth2 system");
      return super.onPreHandle(servletRequest, servletResponse, mappedValue);
    }
    return onPreHandle(requestContextProvider, request, response);
  }

  protected abstract boolean onPreHandle(
      OAuth2ApiContextProvider requestContextProvider,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception;

  private boolean isOAuth2RealmEnabled() {
    // The cast requires the installed security manager to be a RealmSecurityManager. Names are
    // compared exactly, so the string must equal the realm name that OAuth2AuthorizationManager
    // reports.
    var realmSecurityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();
    var activeSecurityRealms = realmSecurityManager.getRealms().stream().map(Realm::getName).toList();
    return activeSecurityRealms.contains("OAuth2Realm");
  }

  protected String buildCallbackUrl() {
    // Joins the two parts with a single slash, so a detected base B yields B/oidc/callback.
    return CALLBACK_URL_FORMAT.formatted(baseUrlManager.detectUrl(), OAUTH_CALLBACK);
  }

  @Override
  protected boolean onAccessDenied(
      final ServletRequest request,
      final ServletResponse response)
  {
    // Reached only when the OAuth2 realm is disabled and the subject is not authenticated
    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    return false;
  }

  @Override
  public void afterCompletion(
      final ServletRequest request,
      final ServletResponse response,
      final Exception existing)
      throws Exception
  {
    // A null exception means the chain finished normally, so nothing is logged.
    if (existing != null) {
      log.error(existing.getMessage(), existing);
    }
    super.afterCompletion(request, response, existing);
  }

  protected OidcApiClient getOidcApiClient() {
    return this.oidcApiClient;
  }

  protected BaseUrlManager getBaseUrlManager() {
    return baseUrlManager;
  }
}
