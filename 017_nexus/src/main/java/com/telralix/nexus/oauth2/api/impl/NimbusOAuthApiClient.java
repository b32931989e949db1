/*
 * Talks to an OpenID Connect identity provider through the Nimbus SDK. It builds the browser
 * authorization URL, exchanges an authorization code or client credentials for tokens, sends a
 * logout request, and verifies signed ID tokens against the provider's JWKS keys. Both token flows
 * go through buildTokenRequest, which decodes the client id and secret with maybeDecrypt and adds
 * HTTP Basic client authentication. Key sources for verification are cached per JWKS URL in a
 * concurrent map on the instance, so repeated validations reuse fetched keys.
 */
package com.telralix.nexus.oauth2.api.impl;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.api.AuthorizationRequestContext;
import com.telralix.nexus.oauth2.api.OAuth2ApiException;
import com.telralix.nexus.oauth2.api.OAuth2AuthenticationException;
import com.telralix.nexus.oauth2.api.OidcApiClient;
import com.telralix.nexus.oauth2.api.RequestToken;
import com.telralix.nexus.oauth2.api.TokenRequestContext;
import com.telralix.nexus.oauth2.api.TokenValidationRequestContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.authc.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * OAuth2 client implementation using Nimbus OAuth2 SDK.
 * This class is responsible for generating the authentication URL and for exchanging the code for an access token.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class NimbusOAuthApiClient
    implements OidcApiClient {

  /**
   * Chooses the string getToken returns from a successful response: ID_TOKEN gives the raw ID
   * token JWT, ACCESS_TOKEN the access token value. A map built with Map.of rejects null lookups,
   * so a null RequestToken throws NullPointerException.
   */
  private static final Map<RequestToken, Function<OIDCTokens, String>> tokenMapper = Map.of(
      RequestToken.ID_TOKEN , OIDCTokens::getIDTokenString,
      RequestToken.ACCESS_TOKEN, oidcTokens -> oidcTokens.getAccessToken().getValue()
  );

  private static final Logger log = LoggerFactory.getLogger(NimbusOAuthApiClient.class);

  /**
   * Parameter name under which the configured audience values are added to token requests.
   */
  public static final String AUDIENCE_KEY = "audience";

  /**
   * Milliseconds a fetched JWKS stays cached; the default 86400000 is 24 hours.
   */
  private final long cacheTimeToLive;
  /**
   * Refresh timeout in milliseconds given to the JWK cache; the default 60000 is 60 seconds.
   */
  private final long cacheRefreshTimeout;
  /**
   * One JWKSource per JWKS URL string, filled lazily; it is concurrent because every call on this
   * instance shares it.
   */
  private final Map<String, JWKSource<SecurityContext>> keySource;

  public NimbusOAuthApiClient(
      @Value("${nexus.security.oauth2.jwks.ttl:86400000}")
      long cacheTimeToLive,
      @Value("${nexus.security.oauth2.jwks.refresh-timeout:60000}")
      long cacheRefreshTimeout) {
    this.cacheTimeToLive = cacheTimeToLive;
    this.cacheRefreshTimeout = cacheRefreshTimeout;
    this.keySource = new ConcurrentHashMap<>();
  }

  @Override
  public String getAuthenticationUrl(
      final AuthorizationRequestContext context,
      final String callbackUrl,
      final String state,
      final String[] scopes) {

    // The client id is held as a Secret; maybeDecrypt turns it into the plain string the IdP
    // expects.
    ClientID clientIdWrap = new ClientID(maybeDecrypt(context.getClientId()));
    // A null or blank state gives null, so no state value is set on the request.
    State stateObj = createAuthorizationState(state);
    // A fresh random nonce is made on each call; it is sent to the IdP but neither returned nor
    // kept here.
    Nonce nonce = new Nonce();
    Scope scope = new Scope(scopes);
    URI callback = URI.create(callbackUrl);
    URI authorizationUri = URI.create(context.getIdpAuthorizationUrl());

    // Requests the authorization-code flow, so the IdP redirects back to callbackUrl with a code
    // that getToken later exchanges.
    AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(
        ResponseType.CODE,
        new Scope(scopes),
        clientIdWrap,
        callback)
        .endpointURI(authorizationUri)
        .state(stateObj)
        .scope(scope)
        .nonce(nonce);

    // Extra provider-specific query parameters are added to the builder, e.g. a map {tenant=dev}
    // adds tenant=dev to the URL.
    context.getAuthorizationCustomParams()
        .forEach((name, value) -> builder.customParameter(name, value));

    // Serialises all parameters into the query of the authorization endpoint URI, ready for a
    // browser redirect.
    return builder.build().toURI().toString();
  }

  private State createAuthorizationState(final String state) {
    return Optional.ofNullable(state)
        .filter(s -> !s.isBlank())
        .map(State::new)
        .orElse(null);
  }

  /**
   * Builds a logout request with no parameters to the configured IdP logout URL. Any failure, such
   * as a malformed URL, is logged and rethrown as OAuth2ApiException for logout to handle.
   */
  private LogoutRequest getLogoutUrl(AuthorizationRequestContext authorizationRequestContext) throws OAuth2ApiException {
    try {
      URI logoutEndpoint = URI.create(authorizationRequestContext.getIdpLogoutUrl());
      return LogoutRequest.parse(logoutEndpoint, Collections.emptyMap());
    } catch (Exception e) {
      log.error("An error occurred while building the logout URL. ", e);
      throw new OAuth2ApiException("An error occurred while requesting token. ", e);
    }
  }

  @Override
  public void logout(final AuthorizationRequestContext authorizationRequestContext) {
    try {
      // Sends the request synchronously and waits for the IdP's answer.
      HTTPResponse response = getLogoutUrl(authorizationRequestContext).toHTTPRequest()
          .send();
      // Only 200 or 302 counts as success. Any other status raises a RuntimeException, which is
      // not caught by the blocks below and so reaches the caller unchanged.
      if (response.getStatusCode() != 200 && response.getStatusCode() != 302) {
        throw new RuntimeException("Failed to logout from IdP. HTTP Status: " + response.getStatusCode());
      }
    } catch (IOException e) {
      // Both checked exceptions are wrapped, so logout declares none and callers see only
      // unchecked exceptions; a URL failure is logged twice, here and in getLogoutUrl.
      log.error("An error occurred while logging out from the IdP. ", e);
      throw new UncheckedIOException(e);
    } catch (OAuth2ApiException e) {
      log.error("An error occurred while building the logout URL. ", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getToken(
      final TokenRequestContext context,
      final String authCode,
      final String callbackUrl,
      final RequestToken tokenRequested,
      final String[] scopes) throws OAuth2AuthenticationException, OAuth2ApiException {
    // callbackUrl must be the redirect URI used in getAuthenticationUrl, because OAuth 2.0
    // requires it to match for the code exchange. This request is built before the try block, so a
    // malformed URL's IllegalArgumentException is not turned into OAuth2ApiException.
    TokenRequest tokenRequest = buildAuthorizationCodeTokenRequest(context, scopes, callbackUrl, authCode);
    try {
      HTTPResponse httpResponse = tokenRequest.toHTTPRequest()
          .send();

      // Parses the HTTP response into either a success or an error response, depending on its
      // status and body.
      TokenResponse tokenResponse = OIDCTokenResponseParser.parse(httpResponse);

      if (tokenResponse instanceof OIDCTokenResponse) {
        OIDCTokenResponse successResponse = (OIDCTokenResponse) tokenResponse;
        // tokenMapper picks which of the returned tokens to hand back.
        return tokenMapper.get(tokenRequested).apply(successResponse.getOIDCTokens());
      }
      if (tokenResponse instanceof TokenErrorResponse) {
        TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;
        ErrorObject errorObject = errorResponse.getErrorObject();
        log.error("Failed to retrieve token code:{} description:{}", errorObject.getCode(), errorObject.getDescription());
        // toAuthenticationException builds Shiro's unchecked AuthenticationException from the
        // IdP's error description. Because it is neither an IOException nor a ParseException, it
        // escapes the catch below instead of becoming OAuth2ApiException.
        throw toAuthenticationException(errorObject);
      }

      throw new OAuth2AuthenticationException(
          "Unexpected token response type: " + tokenResponse.getClass()
              .getName());
    } catch (IOException | ParseException ex) {
      // Network failures and unparseable responses become OAuth2ApiException, kept apart from
      // authentication failures.
      throw new OAuth2ApiException("An error occurred while requesting token.", ex);
    }
  }

  @Override
  public String getClientAccessToken(final TokenRequestContext context, final String[] scopes)
      throws OAuth2AuthenticationException, OAuth2ApiException {
    // Client-credentials grant: there is no user and no code; the client authenticates as itself
    // and receives an access token.
    TokenRequest tokenRequest = buildClientAccessTokenRequest(context, scopes);

    try {
      HTTPResponse httpResponse = tokenRequest.toHTTPRequest()
          .send();

      TokenResponse tokenResponse = OIDCTokenResponseParser.parse(httpResponse);

      if (tokenResponse instanceof OIDCTokenResponse) {
        OIDCTokenResponse successResponse = (OIDCTokenResponse) tokenResponse;
        // Only the access token is read, even if the response also carries an ID token.
        return successResponse.getOIDCTokens().getAccessToken().getValue();
      }
      if (tokenResponse instanceof TokenErrorResponse) {
        TokenErrorResponse errorResponse = (TokenErrorResponse) tokenResponse;
        ErrorObject errorObject = errorResponse.getErrorObject();
        log.error("Failed to retrieve client access token code:{} description:{}", errorObject.getCode(), errorObject.getDescription());
        // Same error path as getToken, so the caller gets Shiro's AuthenticationException rather
        // than OAuth2AuthenticationException.
        throw toAuthenticationException(errorObject);
      }

      throw new OAuth2AuthenticationException(
          "Unexpected token response type: " + tokenResponse.getClass()
              .getName());
    } catch (ParseException | IOException ex) {
      throw new OAuth2ApiException("An error occurred while requesting token.", ex);
    }
  }

  @Override
  public boolean isTokenValid(final TokenValidationRequestContext context, final String rawIdToken)
      throws OAuth2ApiException {
    try {
      // A new processor is built on each call; only the key source is cached across calls.
      DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
      JWKSource<SecurityContext> keySource = getOrCreateKeySource(context.getIdpJwksUrl());
      // Only signatures made with the configured algorithm are accepted, e.g. with "RS256" an
      // HS256-signed token fails and the method returns false.
      JWSKeySelector<SecurityContext> keySelector =
          new JWSVerificationKeySelector<>(
              JWSAlgorithm.parse(context.getIdpJwsAlgorithm()), keySource);
      JWTClaimsSetVerifier<SecurityContext> claimsSetVerifier =
          getClaimsSetVerifier(context.getExactMatchClaims());
      processor.setJWSKeySelector(keySelector);
      processor.setJWTClaimsSetVerifier(claimsSetVerifier);
      // process checks the signature and then the claims, and throws on any failure, so reaching
      // the next line means the token passed.
      processor.process(rawIdToken, null);
      return true;
    } catch (BadJOSEException e) {
      // Invalid token
      log.error("Invalid JWT token.", e);
      // Signature or claim failures give false. Problems with the JWKS URL, fetching keys or
      // parsing the token throw OAuth2ApiException instead.
      return false;
    } catch (MalformedURLException | JOSEException | java.text.ParseException e) {
      throw new OAuth2ApiException("An error occurred while validating token.", e);
    }
  }

  /**
   * Every configured claim must equal the token's value exactly, and sub, iat and exp must be
   * present. DefaultJWTClaimsVerifier also rejects an expired token. An empty map leaves only
   * those required-claim and time checks.
   */
  private JWTClaimsSetVerifier<SecurityContext> getClaimsSetVerifier(
      final Map<String, String> exactMatchClaims) {
    JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
    exactMatchClaims.forEach(builder::claim);
    return new DefaultJWTClaimsVerifier<>(
        builder.build(),
        Set.of("sub", "iat", "exp"));
  }

  /**
   * Caches one source per exact URL string, so URLs that differ only in text get separate caches.
   * The URL is converted on every call, before the lookup, so a malformed URL throws
   * MalformedURLException even when it is cached. Each source keeps keys for cacheTimeToLive and
   * retries a failed fetch.
   */
  private JWKSource<SecurityContext> getOrCreateKeySource(final String jwksUrl) throws MalformedURLException {
    URL url = URI.create(jwksUrl).toURL();
    return keySource.computeIfAbsent(
        jwksUrl,
        k -> JWKSourceBuilder.create(url)
            .cache(cacheTimeToLive, cacheRefreshTimeout)
            .retrying(true)
            .build());
  }

  /**
   * Shared by both token flows: the grant comes from grantSupplier, and everything else comes from
   * the context.
   */
  private TokenRequest buildTokenRequest(
      final TokenRequestContext tokenRequestContext,
      final String[] scopes,
      final Supplier<? extends AuthorizationGrant> grantSupplier) {

    ClientID clientIdWrap = new ClientID(maybeDecrypt(tokenRequestContext.getClientId()));
    Secret secret = new Secret(maybeDecrypt(tokenRequestContext.getClientSecret()));
    // ClientSecretBasic sends the id and secret in an HTTP Basic Authorization header.
    ClientAuthentication clientAuth = new ClientSecretBasic(clientIdWrap, secret);
    // Null scopes give an empty scope instead of failing.
    Scope scope = scopes == null ? new Scope() : new Scope(scopes);
    URI tokenEndpoint = URI.create(tokenRequestContext.getIdpTokenUrl());
    AuthorizationGrant authorizationGrant = grantSupplier.get();

    Map<String, List<String>> customParams = new HashMap<>();
    tokenRequestContext.getAudience()
        .filter(Predicate.not(String::isBlank))
        .map(s -> Arrays.asList(s.split("\\s+")))
        .ifPresent(values -> customParams.put(AUDIENCE_KEY, values));

    // The three nulls leave the optional request fields unset, and an empty customParams adds no
    // parameters.
    return new TokenRequest(tokenEndpoint, clientAuth, authorizationGrant, scope, null, null, null, customParams);
  }

  private TokenRequest buildAuthorizationCodeTokenRequest(
      final TokenRequestContext tokenRequestContext,
      final String[] scopes,
      final String callbackUrl,
      final String code) {
    // The grant is created only when buildTokenRequest calls the supplier, after the client
    // credentials and token endpoint are set up.
    return buildTokenRequest(tokenRequestContext, scopes, () -> {
      AuthorizationCode authorizationCode = new AuthorizationCode(code);
      URI callback = URI.create(callbackUrl);
      return new AuthorizationCodeGrant(authorizationCode, callback);
    });
  }

  private TokenRequest buildClientAccessTokenRequest(
      final TokenRequestContext tokenRequestContext,
      final String[] scopes) {
    // ClientCredentialsGrant has a no-argument constructor, so its constructor reference serves as
    // the supplier.
    return buildTokenRequest(tokenRequestContext, scopes, ClientCredentialsGrant::new);
  }

  /**
   * The pattern is compiled on each call. For example, "raw:abc" gives "abc", while a bare "raw:"
   * with nothing after it does not match and goes to decrypt.
   */
  private String maybeDecrypt(final org.sonatype.nexus.crypto.secrets.Secret secret) {
    // ids of the form "raw:<value>" carry the plain value
    Pattern rawSecretPattern = Pattern.compile("^raw:(.+$)");
    Matcher match = rawSecretPattern.matcher(secret.getId());

    if (match.find()) {
      return match.group(1);
    }

    return String.valueOf(secret.decrypt());
  }

  /**
   * Only the description is carried into the exception; the error code appears in the callers' log
   * line alone, and a missing description gives a null message.
   */
  private static AuthenticationException toAuthenticationException(final ErrorObject errorObject) {
    String error = errorObject.getDescription();
    return new AuthenticationException(error);
  }
}
