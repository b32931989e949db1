package com.telralix.nexus.oauth2.api;

import java.util.Map;

import org.sonatype.nexus.crypto.secrets.Secret;

/**
 * Interface to represent the authorization request to the IdP.
 */
public interface AuthorizationRequestContext {

  Secret getClientId();

  String getIdpAuthorizationUrl();

  String getIdpLogoutUrl();

  /**
   * Each entry is added as an extra query parameter of the authorization URL.
   */
  Map<String, String> getAuthorizationCustomParams();
}
