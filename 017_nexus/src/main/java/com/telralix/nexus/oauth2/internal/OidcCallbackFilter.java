/*
 * Handles the identity provider's redirect back after login. onPreHandle answers with a 401 error
 * page when the code is missing or an error is reported. Otherwise it exchanges the code for an ID
 * token through OidcApiClient and logs the Shiro subject in with it, which reaches OAuth2Realm. It
 * then sets the JWT cookie and answers with a 302 to the base URL plus the Base64-decoded state.
 * Every path writes the response itself and returns false.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.api.OidcApiClient;
import com.telralix.nexus.oauth2.api.RequestToken;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.common.app.BaseUrlManager;
import org.sonatype.nexus.internal.web.ErrorPageService;
import org.sonatype.nexus.security.JwtHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@WebFilter(filterName = OidcCallbackFilter.NAME)
@Order(0)
@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OidcCallbackFilter
    extends AbstractOidcFilter
{
  public static final String CALLBACK_MOUNT_POINT = "/oidc/callback";

  public static final String NAME = "nx-oidc-callback";

  public static final String MESSAGE_ERROR_AUTHORIZING_REQUEST = "Error authorizing request: %s";

  public static final String TARGET_URL_FORMAT = "%s/%s";

  public static final String PARAM_ERROR_DESCRIPTION = "error_description";

  public static final String PARAM_CODE = "code";

  public static final String DEFAULT_HASH = "";

  public static final String PARAM_OAUTH_STATE = "state";

  private final JwtHelper jwtHelper;

  private final ErrorPageService errorPageService;

  @Inject
  public OidcCallbackFilter(
      final BaseUrlManager baseUrlManager,
      final OAuth2ApiContextProvider requestContextProvider,
      final OidcApiClient oidcApiClient,
      final JwtHelper jwtHelper,
      final ErrorPageService errorPageService)
  {
    super(baseUrlManager, requestContextProvider, oidcApiClient);
    this.jwtHelper = Preconditions.checkNotNull(jwtHelper);
    this.errorPageService = Preconditions.checkNotNull(errorPageService);
  }

  @Override
  protected boolean onPreHandle(
      final OAuth2ApiContextProvider requestContextProvider,
      final HttpServletRequest request,
      final HttpServletResponse response)
      throws Exception
  {
    // Built the same way as in OidcLoginFilter; OAuth2 requires the redirect URI in the token
    // request to match the one used to start the login.
    String callbackUrl = super.buildCallbackUrl();

    String state = request.getParameter(PARAM_OAUTH_STATE);

    String errorDescription = request.getParameter(PARAM_ERROR_DESCRIPTION);

    String code = request.getParameter(PARAM_CODE);

    // An error_description fails the request even when a code is present; when neither is given,
    // the message becomes "Missing code".
    if (StringUtils.isBlank(code) || StringUtils.isNotBlank(errorDescription)) {
      errorDescription = errorDescription != null ? errorDescription : "Missing code";

      log.warn("Received error {}", errorDescription);

      errorPageService.writeErrorResponse(
          new ErrorPageService.ErrorInfo(HttpServletResponse.SC_UNAUTHORIZED,
              MESSAGE_ERROR_AUTHORIZING_REQUEST.formatted(errorDescription)),
          request,
          response);

      return false;
    }

    try {
      String idToken = super.getOidcApiClient()
          .getToken(requestContextProvider.getContext(), code, callbackUrl, RequestToken.ID_TOKEN, OIDC_SCOPES);

      // An AuthenticationException from the token exchange or from the realm during login, such as
      // a missing username claim, becomes a 401 page; other exceptions propagate.
      completeLogin(request, response, idToken);
    }
    catch (AuthenticationException e) {
      log.warn("Failed to retrieve token.", e);

      errorPageService.writeErrorResponse(
          new ErrorPageService.ErrorInfo(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage(), e), request, response);

      return false;
    }

    // Reached only after a successful login and cookie.
    String redirectUrl = buildTargetUri(state);
    response.setHeader("Location", redirectUrl);
    response.setStatus(HttpServletResponse.SC_FOUND);

    return false;
  }

  protected void completeLogin(final HttpServletRequest request, final HttpServletResponse response, final String token) {
    Subject subject = SecurityUtils.getSubject();
    subject.login(new ShiroJsonWebToken(token));

    // The cookie is built from the subject just logged in, so login must run first; a failed login
    // throws before any cookie is added.
    Cookie cookie = jwtHelper.createJwtCookie(subject, request.isSecure());
    response.addCookie(cookie);
  }

  /**
   * The state parameter is read as Base64 text. For base URL B and a state decoding to #browse,
   * the result is B/#browse; a null, blank or undecodable state falls back to DEFAULT_HASH.
   */
  private String buildTargetUri(final String hash) {

    return TARGET_URL_FORMAT.formatted(
        super.getBaseUrlManager().detectUrl(),
        Optional.ofNullable(hash)
            .filter(StringUtils::isNotBlank)
            .map(encodedHash -> {
              try {
                // Uses the basic Base64 alphabet, so URL-safe characters such as - or _ make
                // decoding fail and take the fallback.
                return new String(Base64.getDecoder().decode(encodedHash), StandardCharsets.UTF_8);
              }
              catch (IllegalArgumentException e) {
                log.warn("Failed to decode Base64 hash: {}", encodedHash, e);
                return DEFAULT_HASH;
              }
            }).orElse(DEFAULT_HASH)
    );
  }
}
