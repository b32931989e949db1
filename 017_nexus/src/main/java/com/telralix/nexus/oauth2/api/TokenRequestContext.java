package com.telralix.nexus.oauth2.api;

import java.net.URI;
import java.util.Optional;

import org.sonatype.nexus.crypto.secrets.Secret;

/**
 * Interface to represent the Token Request.
 */
public interface TokenRequestContext {

  /**
   * get Token Url for the IdP.
   *
   * @return idp token url.
   */
  String getIdpTokenUrl();

  /**
   * Get client id.
   *
   * @return configured clientId.
   */
  Secret getClientId();

  /**
   * Get client secret for the configuration.
   *
   * @return configured clientSecret.
   */
  Secret getClientSecret();

  /**
   * Get the URI accepted by the IdP as an audience.
   * @return configured value.
   */
  Optional<String> getAudience();

  /**
   * Join the effective URI with a specific endpoint.
   *
   * @param suffix the endpoint to be joined with the effective URI.
   * @return a new URI joined with the endpoint.
   */
  default Optional<URI> getEndpointUri(String suffix) {
    // The suffix is resolved relative to the audience URI. An audience path ending in /api/ plus
    // "users" gives /api/users; without the trailing slash the last segment is replaced, giving
    // /users. If there is no audience, the result is empty.
    return getAudience()
        .map(URI::create)
        .map(uri -> uri.resolve(suffix).normalize());
  }
}
