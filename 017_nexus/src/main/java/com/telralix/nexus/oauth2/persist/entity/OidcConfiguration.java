/*
 * Plain mutable bean of the server's client settings toward the identity provider. The client id
 * and secret are held as Secret objects, while the URLs and the two extra-parameter maps are plain
 * values.
 */
package com.telralix.nexus.oauth2.persist.entity;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.crypto.secrets.Secret;

/**
 * The server as a client of the identity provider: its client id and secret (kept encrypted), the provider's
 * authorization, token and logout URLs, and extra parameters of the authorization and token requests.
 */
public class OidcConfiguration
{
  /**
   * The client id is a Secret just like the client secret, so neither is held as a String in this
   * bean.
   */
  private Secret clientId;

  private Secret clientSecret;

  /**
   * Endpoint to which the login redirect goes; the token and logout URLs below are separate
   * endpoints of the same provider.
   */
  private String idpAuthorizationUrl;

  private String idpTokenUrl;

  private String idpLogoutUrl;

  /**
   * Extra name/value pairs for the authorization request; starts empty, so callers can add entries
   * without a null check.
   */
  private Map<String, String> authorizationCustomParams = new HashMap<>();

  /**
   * Extra name/value pairs for the token request, likewise starting empty.
   */
  private Map<String, String> tokenRequestCustomParams = new HashMap<>();

  public Secret getClientId() {
    return clientId;
  }

  public void setClientId(final Secret clientId) {
    this.clientId = clientId;
  }

  public Secret getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(final Secret clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getIdpAuthorizationUrl() {
    return idpAuthorizationUrl;
  }

  public void setIdpAuthorizationUrl(final String idpAuthorizationUrl) {
    this.idpAuthorizationUrl = idpAuthorizationUrl;
  }

  public String getIdpTokenUrl() {
    return idpTokenUrl;
  }

  public void setIdpTokenUrl(final String idpTokenUrl) {
    this.idpTokenUrl = idpTokenUrl;
  }

  public String getIdpLogoutUrl() {
    return idpLogoutUrl;
  }

  public void setIdpLogoutUrl(final String idpLogoutUrl) {
    this.idpLogoutUrl = idpLogoutUrl;
  }

  public Map<String, String> getAuthorizationCustomParams() {
    return authorizationCustomParams;
  }

  public void setAuthorizationCustomParams(final Map<String, String> authorizationCustomParams) {
    // Stores the given map object itself and accepts null, which replaces the empty default.
    this.authorizationCustomParams = authorizationCustomParams;
  }

  public Map<String, String> getTokenRequestCustomParams() {
    return tokenRequestCustomParams;
  }

  public void setTokenRequestCustomParams(final Map<String, String> tokenRequestCustomParams) {
    this.tokenRequestCustomParams = tokenRequestCustomParams;
  }
}
