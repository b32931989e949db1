/*
 * Shiro credentials matcher that accepts a JWT login only when two checks pass: the presented
 * credentials must equal the stored ones, and the OIDC client must report the raw token as valid
 * against the provider's current context.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.api.OAuth2ApiException;
import com.telralix.nexus.oauth2.api.OidcApiClient;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Matches JWT credentials and validates the raw token with the {@link OidcApiClient}.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class JwtCredentialsMatcher
    implements CredentialsMatcher
{
  private final OidcApiClient oidcClient;

  private final OAuth2ApiContextProvider contextProvider;

  @Inject
  public JwtCredentialsMatcher(final OidcApiClient oidcClient, final OAuth2ApiContextProvider contextProvider) {
    this.oidcClient = Preconditions.checkNotNull(oidcClient);
    this.contextProvider = Preconditions.checkNotNull(contextProvider);
  }

  @Override
  public boolean doCredentialsMatch(final AuthenticationToken authenticationToken, final AuthenticationInfo authcInfo) {
    // Objects.equals is null-safe, so two null credentials count as equal and go on to the remote
    // validation.
    if (!Objects.equals(authenticationToken.getCredentials(), authcInfo.getCredentials())) {
      return false;
    }

    // Additional validation for Shiro Jwt Token
    var shiroJwtAuthcToken = (ShiroJsonWebToken) authenticationToken;
    try {
      // The token must be a ShiroJsonWebToken, or the cast above throws a ClassCastException. An
      // InvalidOAuth2ConfigurationException from getContext is unchecked and passes through
      // uncaught.
      return oidcClient.isTokenValid(contextProvider.getContext(), shiroJwtAuthcToken.getRawToken());
    }
    catch (OAuth2ApiException ex) {
      // Client failures become a Shiro AuthenticationException, so the login fails as an
      // authentication error rather than as a plain false result.
      throw new AuthenticationException("Unable to validate JWT token", ex);
    }
  }
}
