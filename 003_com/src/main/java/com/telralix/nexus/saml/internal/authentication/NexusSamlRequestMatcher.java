package com.telralix.nexus.saml.internal.authentication;

import com.telralix.nexus.saml.internal.SamlInternalConstants;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Matches the requests Spring Security's SAML resolvers answer: the SAML login path (a login request sent to the
 * identity provider) and the service provider metadata path. Nexus has one relying party registration, so each
 * match names the registration "saml".
 */
public class NexusSamlRequestMatcher
    implements RequestMatcher
{
  public static final String REGISTRATION_ID = "saml";

  @Override
  public boolean matches(final HttpServletRequest request) {
    String path = request.getRequestURI().substring(request.getContextPath().length());
    return SamlInternalConstants.SAML_PATH.equals(path) || SamlInternalConstants.SAML_REST.equals(path);
  }

  @Override
  public MatchResult matcher(final HttpServletRequest request) {
    return matches(request) ? MatchResult.match(Map.of("registrationId", REGISTRATION_ID)) : MatchResult.notMatch();
  }
}
