package com.telralix.nexus.oauth2.http;

import com.nimbusds.jwt.SignedJWT;
import com.telralix.nexus.oauth2.api.OAuth2ApiException;
import com.telralix.nexus.oauth2.api.OAuth2AuthenticationException;
import com.telralix.nexus.oauth2.api.OidcApiClient;
import com.telralix.nexus.oauth2.api.TokenRequestContext;
import com.telralix.nexus.oauth2.api.TokenValidationRequestContext;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.http.HttpHeaders.AUTHORIZATION;

/**
 * This interceptor adds the "Authorization: Bearer" header using client credentials flow to the http requests.
 */
public class ClientAuthenticationInterceptor
    implements HttpRequestInterceptor
{

  public static final String BEARER_TOKEN_FORMAT = "Bearer %s";

  private static final String[] DEFAULT_SCOPES = new String[] {};

  private final TokenRequestContext requestContext;

  private final String[] scopes;

  private final OidcApiClient oAuth2ApiClient;

  private final boolean validateToken;

  /**
   * This is the parsed form of rawToken and is used only to read its expiry. It is null until the
   * first request, so the first request always fetches a token.
   */
  private SignedJWT token;

  private String rawToken;

  /**
   * @param oAuth2ApiClient the client to request the tokens
   * @param requestContext  the context of the OAuth client (idp connection)
   * @param scopes          the scopes requested for this token
   * @param validateToken   if the requested token should be validated before sending the request
   */
  public ClientAuthenticationInterceptor(
      final OidcApiClient oAuth2ApiClient,
      final TokenRequestContext requestContext,
      final String[] scopes,
      final boolean validateToken)
  {
    this.requestContext = checkNotNull(requestContext);
    // A null scope array is treated as requesting no scopes.
    this.scopes = Objects.requireNonNullElse(scopes, DEFAULT_SCOPES);
    this.oAuth2ApiClient = checkNotNull(oAuth2ApiClient);
    this.validateToken = validateToken;
  }

  /**
   * @param oAuth2ApiClient the client to request the tokens
   * @param requestContext  the context of the OAuth client (idp connection)
   * @param scopes          the scopes requested for this token
   */
  public ClientAuthenticationInterceptor(
      final OidcApiClient oAuth2ApiClient,
      final TokenRequestContext requestContext,
      final String[] scopes)
  {
    this(oAuth2ApiClient, requestContext, scopes, false);
  }

  /**
   * Before sending the http request we add the auth header if the request doesn't have it already and renew the token
   * if it is expired or wasn't requested yet.
   *
   * @param request the http request being send
   * @param context the http context (it can be used to retrieve information about the execution)
   * @throws HttpException if something goes wrong
   */
  @Override
  public synchronized void process(final HttpRequest request, final HttpContext context) throws HttpException {
    // A request that already carries an Authorization header is left untouched, and no token is
    // fetched for it.
    if (!request.containsHeader(AUTHORIZATION)) {
      // The token is fetched lazily on first use and again once it has expired. Otherwise the
      // cached token is reused for every request.
      if (token == null || isTokenExpired()) {
        requestToken();
      }
      request.addHeader(AUTHORIZATION, BEARER_TOKEN_FORMAT.formatted(rawToken));
    }
  }

  private boolean isTokenExpired() throws HttpException {
    try {
      var expirationDate =
          token.getJWTClaimsSet().getExpirationTime().toInstant().atOffset(ZoneOffset.UTC);
      // The token counts as expired when now is at or after its exp claim, so a token expiring
      // exactly now is renewed.
      return !OffsetDateTime.now(ZoneOffset.UTC).isBefore(expirationDate);
    }
    catch (ParseException e) {
      throw new HttpException(e.getMessage(), e);
    }
  }

  /**
   * Asks the {@link OidcApiClient} for a token and, if validateToken is true, validates it with the same client.
   * If invalid the token will be ignored and raise an HttpException.
   *
   * @throws HttpException if the token requested is invalid
   */
  private void requestToken() throws HttpException  {
    try {
      // Request token
      this.rawToken = oAuth2ApiClient.getClientAccessToken(requestContext, scopes);

      // Validate token
      if (validateToken && requestContext instanceof TokenValidationRequestContext) {
        if (!oAuth2ApiClient.isTokenValid((TokenValidationRequestContext) requestContext, rawToken)) {
          throw new HttpException("Invalid token");
        }
      }
      // The token is parsed only after validation, and a token that is not a signed JWT fails
      // here.
      this.token = SignedJWT.parse(rawToken);
    }
    catch (OAuth2ApiException | OAuth2AuthenticationException | ParseException e) {
      // Client and parsing failures are rethrown as HttpException, the only checked exception
      // process may throw.
      throw new HttpException(e.getMessage(), e);
    }

  }
}
