/*
 * Wraps a SAML principal as a Shiro authentication token; the login filter builds it only after
 * the SAML provider has accepted the identity provider's response, so Shiro's login path can carry
 * it.
 */
package com.telralix.nexus.saml.internal.authentication;

import com.google.common.base.Preconditions;

import org.apache.shiro.authc.AuthenticationToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

/**
 * Token object for Saml auth
 */
public class SamlAuthenticationToken
    implements AuthenticationToken
{
  private final Saml2AuthenticatedPrincipal principal;

  public SamlAuthenticationToken(final Saml2AuthenticatedPrincipal principal) {
    this.principal = Preconditions.checkNotNull(principal);
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }

  public Saml2AuthenticatedPrincipal getSamlPrincipal() {
    return principal;
  }

  @Override
  public Object getCredentials() {
    // No separate credential is carried, because the principal itself is the result of the
    // completed SAML check.
    return null;
  }

  @Override
  public String toString() {
    return getClass().getName() + " - " + getPrincipal();
  }
}
