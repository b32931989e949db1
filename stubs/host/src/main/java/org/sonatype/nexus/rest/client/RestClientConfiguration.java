/*
 * Stand-in for the host's REST client settings: whether outbound calls trust the server's own trust store.
 */
package org.sonatype.nexus.rest.client;

public final class RestClientConfiguration
{
  public static final RestClientConfiguration DEFAULTS = new RestClientConfiguration(false);

  private final boolean useTrustStore;

  private RestClientConfiguration(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }

  public boolean getUseTrustStore() {
    return useTrustStore;
  }

  public RestClientConfiguration withUseTrustStore(final boolean useTrustStore) {
    return new RestClientConfiguration(useTrustStore);
  }
}
