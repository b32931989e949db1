package com.telralix.nexus.oauth2.api;

import java.util.Map;

/**
 * Interface to represent the Token Validation Request.
 */
public interface TokenValidationRequestContext {

  /**
   * Get the JWKS URL.
   * @return The JWKS URL.
   */
  String getIdpJwksUrl();

  /**
   * Get the name of the algorithm used to sign the token.
   * @return The algorithm used to sign the token.
   */
  String getIdpJwsAlgorithm();

  /**
   * Get the exact match claims.
   * @return The exact match claims.
   */
  Map<String, String> getExactMatchClaims();
}
