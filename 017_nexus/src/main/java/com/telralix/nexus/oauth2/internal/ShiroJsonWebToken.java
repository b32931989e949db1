package com.telralix.nexus.oauth2.internal;

import java.text.ParseException;
import java.util.List;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The ID token of the identity provider as a Shiro login: the raw token is the credentials, its "sub" claim the
 * principal; the claims are read without checking the signature (the credentials matcher checks it).
 */
public class ShiroJsonWebToken
    implements AuthenticationToken
{
  private final String rawToken;

  private final JWTClaimsSet claims;

  public ShiroJsonWebToken(final String rawToken) {
    this.rawToken = checkNotNull(rawToken);
    try {
      this.claims = JWTParser.parse(rawToken).getJWTClaimsSet();
    }
    catch (ParseException e) {
      throw new AuthenticationException("Not a JSON web token", e);
    }
  }

  public String getRawToken() {
    return rawToken;
  }

  @Override
  public Object getPrincipal() {
    return claims.getSubject();
  }

  @Override
  public Object getCredentials() {
    return rawToken;
  }

  public JWTClaimsSet getJWTClaimsSet() {
    return claims;
  }

  /**
   * The claim as text, null when absent.
   */
  public String getClaimValue(final String claim) {
    Object value = claim == null ? null : claims.getClaim(claim);
    return value == null ? null : value.toString();
  }

  /**
   * The claim's values (a single value as one), empty when absent.
   */
  public List<String> getClaimValueAsList(final String claim) {
    Object value = claim == null ? null : claims.getClaim(claim);
    if (value == null) {
      return List.of();
    }
    if (value instanceof List<?> values) {
      return values.stream().map(String::valueOf).toList();
    }
    return List.of(value.toString());
  }
}
