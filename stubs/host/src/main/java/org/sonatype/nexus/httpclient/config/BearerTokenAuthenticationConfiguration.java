/*
 * Stand-in for the host's HTTP client API: a bearer token.
 */
package org.sonatype.nexus.httpclient.config;

import org.sonatype.nexus.crypto.secrets.Secret;

public class BearerTokenAuthenticationConfiguration
    extends AuthenticationConfiguration
{
  public static final String TYPE = "bearerToken";

  private Secret bearerToken;

  public BearerTokenAuthenticationConfiguration() {
    super(TYPE);
  }

  public Secret getSecret() {
    return bearerToken;
  }

  public void setBearerToken(final Secret bearerToken) {
    this.bearerToken = bearerToken;
  }
}
