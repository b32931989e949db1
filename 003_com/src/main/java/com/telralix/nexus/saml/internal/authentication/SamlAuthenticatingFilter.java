package com.telralix.nexus.saml.internal.authentication;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.internal.jakartabridge.HttpServletRequestWrapper;
import com.telralix.nexus.saml.internal.jakartabridge.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.stream.Stream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.internal.web.ErrorPageService;
import org.sonatype.nexus.internal.web.ErrorPageService.ErrorInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2PostAuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.Saml2RedirectAuthenticationRequest;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A filter to handle SAML logins.
 */
@ConditionalOnProperty(value = "nexus.session.enabled", havingValue = "true", matchIfMissing = true)
@ConditionalOnEdition(pro = true)
@WebFilter(filterName = SamlAuthenticatingFilter.NAME)
@Component
public class SamlAuthenticatingFilter
    extends AuthenticatingFilter
{
  public static final String NAME = "nx-saml-auth";

  /**
   * The request parameter carrying the encoded original URL that the user was trying to access. It is stored in the
   * {@link #REDIRECT_URL} cookie so that the user can be taken back to the original URL after login.
   */
  @VisibleForTesting
  static final String USER_HASH = "hash";

  /**
   * The cookie name used to store the Base64 encoded URL of the original request the user was trying to access before
   * being forced to login.
   */
  @VisibleForTesting
  static final String REDIRECT_URL = "__SAML_HASH";

  /**
   * Use to expire old Legacy Cookie
   */
  @VisibleForTesting
  static final String LEGACY_SAML_COOKIE = "SAML2_AUTH_REQUEST";

  /**
   * Human readable error message used when the SAML Realm is not enabled.
   */
  @VisibleForTesting
  static final String MSG_SAML_DISABLED = "The SAML security realm must be enabled to log in via SAML.";

  /**
   * Human readable error message used when the SAML Realm is enabled but there is no SAML configuration.
   */
  @VisibleForTesting
  static final String MSG_NO_SAML_CONFIG = "SAML Realm Enabled but no IDP configured";

  private final Logger log = LoggerFactory.getLogger(getClass());

  private final ErrorPageService errorPageService;

  private final RelyingPartyRegistrationResolver relyingPartyRegistrationResolver;

  private final Saml2AuthenticationRequestResolver authRequestResolver;

  private final Saml2AuthenticationTokenConverter authTokenConverter;

  private final NexusSaml2AuthenticationRequestRepository authenticationRequestRepository;

  private final OpenSaml4AuthenticationProvider authenticationProvider;

  private final SamlRedirectPageService samlRedirectPageService;

  @Autowired
  public SamlAuthenticatingFilter(
          final RelyingPartyRegistrationResolver relyingPartyRegistrationResolver,
          final Saml2AuthenticationRequestResolver authRequestResolver,
          final Saml2AuthenticationTokenConverter authTokenConverter,
          final NexusSaml2AuthenticationRequestRepository authenticationRequestRepository,
          final OpenSaml4AuthenticationProvider authenticationProvider,
          final ErrorPageService errorPageService,
          final SamlRedirectPageService samlRedirectPageService)
  {
    this.relyingPartyRegistrationResolver = checkNotNull(relyingPartyRegistrationResolver);
    this.authRequestResolver = checkNotNull(authRequestResolver);
    this.authTokenConverter = checkNotNull(authTokenConverter);
    this.authenticationRequestRepository = checkNotNull(authenticationRequestRepository);
    this.authenticationProvider = checkNotNull(authenticationProvider);
    this.errorPageService = checkNotNull(errorPageService);
    this.samlRedirectPageService = checkNotNull(samlRedirectPageService);
  }

  /**
   * Returns false in both cases. For a user who is already logged in, this first redirects to the
   * saved page or to the base URL.
   */
  @Override
  protected boolean isAccessAllowed(
          final ServletRequest request,
          final ServletResponse response,
          final Object mappedValue)
  {
    if (super.isAccessAllowed(request, response, mappedValue)) {
      log.debug("User already logged in, sending to homepage");
      try {
        ((HttpServletResponse) response).sendRedirect(
                getRedirectLocation((HttpServletRequest) request, (HttpServletResponse) response));
      }
      catch (IOException e) {
        // The overridden signature cannot throw IOException, so it is rethrown unchecked.
        throw new UncheckedIOException(e);
      }
    }
    // don't allow continued processing after sending redirect due to user already logged in
    return false;
  }

  @Override
  protected boolean onAccessDenied(final ServletRequest request, final ServletResponse response) throws Exception {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    // The realm check comes before resolving the deployment, so a disabled realm always gets its
    // own error, even if a deployment exists.
    if (!isRealmEnabled()) {
      return handleDisabled(httpRequest, httpResponse);
    }

    // grab the saml deployment info from the resolver
    RelyingPartyRegistration samlDeployment =
        relyingPartyRegistrationResolver.resolve(wrap(httpRequest), "saml");

    if (samlDeployment == null) {
      log.debug("SAML Realm enabled but no configured deployment");
      errorPageService.writeErrorResponse(
              new ErrorInfo(500, MSG_NO_SAML_CONFIG), httpRequest, httpResponse);
      return false;
    }

    //handle incoming login requests from IDP
    if (isLoginAttempt(httpRequest)) {
      // Any POST reaching this filter is treated as the IDP's response. Every other method starts
      // a new challenge.
      return executeLogin(httpRequest, httpResponse);
    }

    //otherwise we are redirecting to the IDP login
    return sendChallenge(httpRequest, httpResponse, samlDeployment);
  }

  /**
   * Starts login at the IDP. The target URL is saved in a cookie and the outgoing SAML request is
   * stored, so the IDP's response can be matched to it.
   */
  private boolean sendChallenge(
          final HttpServletRequest request,
          final HttpServletResponse response,
          final RelyingPartyRegistration samlDeployment) throws IOException
  {
    log.debug("Initiating SAML authentication via identity provider");

    //store requested url for later redirect
    storeRedirectHash(request, response);

    // redirect to IDP
    var req = wrap(request);
    AbstractSaml2AuthenticationRequest samlAuthenticationRequest = authRequestResolver.resolve(req);
    // Saved so the returning response can be checked against it. createToken removes it again.
    authenticationRequestRepository.saveAuthenticationRequest(samlAuthenticationRequest, req, wrap(response));

    // we need to treat differently the saml2 redirect and post bindings
    if (samlAuthenticationRequest instanceof Saml2PostAuthenticationRequest) {
      Saml2PostAuthenticationRequest request2 = (Saml2PostAuthenticationRequest) samlAuthenticationRequest;
      String xml = request2.getSamlRequest();
      log.debug("Rendering HTML page containing POST form to IDP");
      samlRedirectPageService.render(
              request,
              response,
              samlDeployment.getAssertingPartyMetadata().getSingleSignOnServiceLocation(),
              xml,
              request2.getRelayState());
    }
    else if (samlAuthenticationRequest instanceof Saml2RedirectAuthenticationRequest) {
      Saml2RedirectAuthenticationRequest request2 = (Saml2RedirectAuthenticationRequest) samlAuthenticationRequest;
      log.debug("Redirecing user to IDP with query parameters");
      response.sendRedirect(createRedirectBindingUrl(request2));
    }
    else {
      log.error("Unknown SAML request type {}. {}", samlAuthenticationRequest.getClass(), samlAuthenticationRequest);
      errorPageService.writeErrorResponse(
              new ErrorInfo(500, "Unknown SAML request type"), request, response);
    }

    // The response is already written in every branch, so the chain must stop.
    return false;
  }

  /**
   * Shiro's executeLogin calls createToken outside its own try block. So
   * BadSamlIdpRequestException and Spring Security's AuthenticationException from the provider
   * reach the catches below. A failed Shiro login instead returns false and gets the generic 400
   * page.
   */
  @Override
  protected boolean executeLogin(final ServletRequest request, final ServletResponse response) throws Exception {
    log.debug("User returned from IDP, processing response");
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    try {
      boolean success = super.executeLogin(request, response);
      if (success) {
        // we must expire the deprecated cookie
        expireLegacyCookie(httpRequest, httpResponse);
        httpResponse.sendRedirect(getRedirectLocation(httpRequest, httpResponse));
        return false;
      }
      else {
        log.trace("Login failed for {}", request);
      }

      var error = new ErrorInfo(
              400,
              "An unknown login error occurred. Check with administrator.");
      errorPageService.writeErrorResponse(error, httpRequest, httpResponse);
      return false;
    }
    catch (BadSamlIdpRequestException e) {
      log.debug("Unable to request for SAML response from IDP");
      var error = new ErrorInfo(400, "Missing response from SAML provider.");
      errorPageService.writeErrorResponse(error, httpRequest, httpResponse);
      return false;
    }
    catch (AuthenticationException e) {
      // The stack trace is attached only when debug logging is on.
      log.warn("An error occurred executing login: {}", e.getMessage(), log.isDebugEnabled() ? e : null);
      var error = new ErrorInfo(400, e.getMessage(), e);
      errorPageService.writeErrorResponse(error, httpRequest, httpResponse);
      return false;
    }
  }

  /**
   * Builds the redirect binding URL to the IDP carrying the SAML request parameters.
   */
  @VisibleForTesting
  String createRedirectBindingUrl(final Saml2RedirectAuthenticationRequest authenticationRequest) {
    UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(authenticationRequest.getAuthenticationRequestUri());
    addParameter("SAMLRequest", authenticationRequest.getSamlRequest(), uriBuilder);
    addParameter("RelayState", authenticationRequest.getRelayState(), uriBuilder);
    addParameter("SigAlg", authenticationRequest.getSigAlg(), uriBuilder);
    addParameter("Signature", authenticationRequest.getSignature(), uriBuilder);
    // true means "already encoded", so the values encoded in addParameter are not encoded twice.
    String redirectUrl = uriBuilder.build(true).toUriString();
    log.trace("Created redirect URL {}", redirectUrl);
    return redirectUrl;
  }

  private static void addParameter(final String name, final String value, final UriComponentsBuilder builder) {
    checkNotNull(name, "name cannot be empty or null");
    // Values are encoded here; the URL is later built as already encoded.
    if (!Strings2.isBlank(value)) {
      // Reserved characters are escaped. For example, "a+b/=" becomes "a%2Bb%2F%3D".
      builder
          .queryParam(UriUtils.encode(name, StandardCharsets.ISO_8859_1),
              UriUtils.encode(value, StandardCharsets.ISO_8859_1));
    }
  }

  private static boolean isLoginAttempt(final HttpServletRequest request) {
    return "POST".equals(request.getMethod());
  }

  /**
   * Check if the SAML Realm is enabled.
   */
  private static boolean isRealmEnabled() {
    // The security manager must be a RealmSecurityManager, or this cast fails. Realms are matched
    // only by the name "SamlRealm".
    RealmSecurityManager sm = (RealmSecurityManager) SecurityUtils.getSecurityManager();
    return sm.getRealms().stream()
        .map(Realm::getName)
        .anyMatch("SamlRealm"::equals);
  }

  /**
   * Turns the IDP's POSTed response into a Shiro token. If the request carries no SAML response,
   * the converter yields null, which is reported as BadSamlIdpRequestException.
   */
  protected AuthenticationToken createToken(
          final ServletRequest request,
          final ServletResponse response) throws Exception
  {
    // at the time of the login the request will be a POST containing the IDP response.
    var req = wrap((HttpServletRequest) request);
    try {
      // convert the IDP response into a SAML token
      Saml2AuthenticationToken token = authTokenConverter.convert(req);

      log.trace("Read Saml2AuthenticationToken {}", token);
      if (token == null) {
        throw new BadSamlIdpRequestException();
      }

      Authentication authentication = authenticationProvider.authenticate(token);
      log.trace("Read authentication {}", authentication);
      // This assumes the provider's principal is a Saml2AuthenticatedPrincipal; any other type
      // fails the cast.
      return new SamlAuthenticationToken((Saml2AuthenticatedPrincipal) authentication.getPrincipal());
    }
    finally {
      // Runs on success and on failure, so each stored request serves at most one returned
      // response.
      authenticationRequestRepository.removeAuthenticationRequest(req, wrap((HttpServletResponse) response));
    }
  }

  /**
   * Used to throw an error if the SAML realm is not enabled.  In the case that an IDP-initiated login occurs when the
   * SAML realm is unset, the response can simply notify of a problem. There are no action that can be taken to recover
   * from this if the user did not initiate the login to the IDP.
   */
  private boolean handleDisabled(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
          throws IOException
  {
    log.debug("SAML Realm is disabled, do not redirect to the configured saml system");
    var error = new ErrorInfo(500, MSG_SAML_DISABLED);
    errorPageService.writeErrorResponse(error, httpRequest, httpResponse);
    return false;
  }

  /**
   * Spring Security's SAML types take jakarta servlet objects. A new wrapper is made on every
   * call.
   */
  private static jakarta.servlet.http.HttpServletRequest wrap(final HttpServletRequest request) {
    return new HttpServletRequestWrapper(request);
  }

  private static jakarta.servlet.http.HttpServletResponse wrap(final HttpServletResponse response) {
    return new HttpServletResponseWrapper(response);
  }

  /**
   * Returns the redirection back to Nexus and forward to the originally requested page if present.
   */
  @VisibleForTesting
  String getRedirectLocation(final HttpServletRequest request, final HttpServletResponse response) {
    // Without cookies, or without a REDIRECT_URL cookie, this returns the base URL. Only the first
    // matching cookie is used.
    Cookie[] cookies = request.getCookies();
    if (cookies == null) {
      return BaseUrlHolder.get();
    }
    return Stream.of(cookies)
            .filter(cookie -> cookie.getName().equals(REDIRECT_URL))
            .findFirst()
            .map(cookie -> {

                String baseUrl = BaseUrlHolder.get();
                String redirectUri = cookie.getValue();

              try {
                // Decode the Base64 string
                String originalUri = new String(Base64.getDecoder().decode(redirectUri), StandardCharsets.UTF_8);
                redirectUri = "%s/%s".formatted(baseUrl, originalUri);

                // Collapse trailing slashes into one
                return redirectUri.replaceAll("/+$", "/");
              }
              catch (IllegalArgumentException e) {
                log.warn("Failed to decode Base64 hash: {}", redirectUri, e);
                return baseUrl;
              }
              finally {
                // The cookie is expired whether or not decoding worked, so it is used for one
                // redirect only. It is added here, so callers must call this before committing the
                // response.
                cookie.setMaxAge(0);
                response.addCookie(cookie);
              }
            })
            .orElseGet(BaseUrlHolder::get);
    }


  /**
   * Use the given {@link HttpServletRequest} to extract the {@link #USER_HASH} query parameter which is the
   * encoded redirect that the user originally requested prior to being sent to the login page. If found, this will be
   * written as the {@link #REDIRECT_URL} response cookie.
   */
  @VisibleForTesting
  static void storeRedirectHash(final HttpServletRequest request, final HttpServletResponse response) {
    // The value is stored as given. It is only Base64-decoded when read back in
    // getRedirectLocation.
    String hash = request.getParameter(USER_HASH);
    if (hash != null) {
      Cookie cookie = new Cookie(REDIRECT_URL, hash);
      // Marked secure only when the login request itself came over HTTPS.
      cookie.setSecure(request.isSecure());
      // 15 minutes, which is 900 seconds, to get through the IDP round trip.
      cookie.setMaxAge((int) Duration.ofMinutes(15).toSeconds());
      response.addCookie(cookie);
    }
  }

  /**
   * Expires the cookie in which previous versions of Nexus stored the SAML2 authentication request.
   */
  private static void expireLegacyCookie(final HttpServletRequest request, final HttpServletResponse response) {
    var cookie = new Cookie(LEGACY_SAML_COOKIE, "");
    cookie.setMaxAge(0);
    // A cookie is only replaced if the path matches, so this uses the context path. Max age 0 then
    // makes the browser delete it.
    cookie.setPath(request.getContextPath());
    response.addCookie(cookie);
  }

  /**
   * Unable to get the response from the SAML provider on login.
   */
  @VisibleForTesting
  static class BadSamlIdpRequestException extends Exception
  {
  }
}
