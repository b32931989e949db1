package com.telralix.nexus.oauth2.http;

import com.telralix.nexus.oauth2.api.OidcApiClient;
import com.telralix.nexus.oauth2.api.TokenRequestContext;

import org.sonatype.nexus.httpclient.HttpClientPlan;

/**
 * It composes a {@link ClientAuthenticationInterceptor} first in the http interceptor chain.
 * Enablers should create and add this customizer if we want a specific plan (httpClient) to send the authentication
 * header
 */
public class ClientAuthenticationCustomizer
    implements HttpClientPlan.Customizer
{
  private final ClientAuthenticationInterceptor clientAuthenticationInterceptor;

  public ClientAuthenticationCustomizer(
      final OidcApiClient oAuth2ApiClient,
      final TokenRequestContext requestContext,
      final String[] scopes,
      final boolean validateToken)
  {
    this.clientAuthenticationInterceptor =
        new ClientAuthenticationInterceptor(oAuth2ApiClient, requestContext, scopes, validateToken);
  }

  public ClientAuthenticationCustomizer(
      final OidcApiClient oAuth2ApiClient,
      final TokenRequestContext requestContext,
      final String[] scopes)
  {
    // Token validation stays off unless it is requested explicitly.
    this(oAuth2ApiClient, requestContext, scopes, false);
  }

  public ClientAuthenticationCustomizer(final OidcApiClient oAuth2ApiClient, final TokenRequestContext requestContext) {
    // This requests no scopes, using an empty array rather than null.
    this(oAuth2ApiClient, requestContext, new String[] {});
  }

  /**
   * The interceptor is added first in the chain, so the Authorization header is set before any
   * later interceptor sees the request. The same interceptor instance, with its cached token, is
   * reused for every plan this customizer is applied to.
   */
  @Override
  public void customize(final HttpClientPlan plan) {
    plan.getClient().addInterceptorFirst(clientAuthenticationInterceptor);
  }
}
