/*
 * Starts OIDC sign-in by redirecting the browser with a 302 to the identity provider's
 * authentication URL. OidcApiClient builds that URL from the shared callback URL, the optional
 * hash request parameter and OIDC_SCOPES. The filter returns false once the redirect is set.
 */
package com.telralix.nexus.oauth2.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.api.OidcApiClient;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sonatype.nexus.common.app.BaseUrlManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@WebFilter(filterName = OidcLoginFilter.NAME)
@Order(0)
@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OidcLoginFilter
    extends AbstractOidcFilter
{
  public static final String LOGIN_MOUNT_POINT = "/oidc/login";

  public static final String NAME = "nx-oidc-auth";

  protected static final String PARAM_HASH = "hash";

  @Inject
  public OidcLoginFilter(
      final BaseUrlManager baseUrlManager,
      final OAuth2ApiContextProvider requestContextProvider,
      final OidcApiClient oidcApiClient)
  {
    super(baseUrlManager, requestContextProvider, oidcApiClient);
  }

  @Override
  protected boolean onPreHandle(
      final OAuth2ApiContextProvider requestContextProvider,
      final HttpServletRequest request,
      final HttpServletResponse response)
  {
    // Must equal the callback URL in OidcCallbackFilter's token request, so both come from
    // buildCallbackUrl.
    String callbackUrl = super.buildCallbackUrl();

    // Null when the parameter is absent and passed to the client unchanged; OidcCallbackFilter
    // later decodes the returned state parameter as the place to return to.
    String hash = request.getParameter(PARAM_HASH);

    String idPAuthenticationUrl = super.getOidcApiClient()
        .getAuthenticationUrl(requestContextProvider.getContext(), callbackUrl, hash, OIDC_SCOPES);

    response.setHeader("Location", idPAuthenticationUrl);
    response.setStatus(HttpServletResponse.SC_FOUND);

    return false;
  }
}
