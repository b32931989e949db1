package com.telralix.nexus.oauth2.api;

/**
 * Interface to define the methods that the OIDC client will implement.
 */
public interface OidcApiClient {
  /**
   * Generates the authentication URL for the IdP.
   * @param context API client context.
   * @param callbackUrl The callback URL.
   * @param state The state to be used in the authorization request.
   * @param scopes The scopes to be used in the authorization request.
   * @return The authentication URL.
   */
  String getAuthenticationUrl(AuthorizationRequestContext context, String callbackUrl, String state, String[] scopes);

  /**
   * Logs the user out of the IdP.
   * @param authorizationRequestContext Authorization request context.
   */
  void logout(AuthorizationRequestContext authorizationRequestContext);

  /**
   * Requests a token using the <code>authorization code</code> that the identity provider sent as the
   * <code>code</code> query parameter of the redirect to the callback URL on successful authentication.
   *
   * @param context   properties required for requesting token
   * @param code code string
   * @param callbackUrl callbackUrl
   * @param tokenRequested token to return
   * @param scopes scopes to request
   * @return the requested token
   */
  String getToken(TokenRequestContext context, String code, String callbackUrl,
      RequestToken tokenRequested, String[] scopes  ) throws OAuth2AuthenticationException, OAuth2ApiException;

  /**
   * Requests a token with the client-credentials grant, using only the client's own id and secret.
   * No authorization code or callback URL is involved. The access token of the response is
   * returned. Failures are reported the same way as in getToken: OAuth2ApiException for transport
   * or parsing, and an authentication exception when the identity provider answers with an error.
   */
  String getClientAccessToken(TokenRequestContext context, String[] scopes)
      throws OAuth2AuthenticationException, OAuth2ApiException;

  /**
   * Checks if the token is still valid.
   * @param context Token validation request context.
   * @param rawIdToken The token to be validated.
   * @return True if the token is valid, false otherwise.
   * @throws OAuth2ApiException In case of token validation failure.
   */
  boolean isTokenValid(TokenValidationRequestContext context, String rawIdToken) throws OAuth2ApiException;
}
