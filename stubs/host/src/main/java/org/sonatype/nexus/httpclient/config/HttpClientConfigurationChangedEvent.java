/*
 * Stand-in for the host's HTTP client events: the server's HTTP client configuration changed.
 */
package org.sonatype.nexus.httpclient.config;

public class HttpClientConfigurationChangedEvent
{
  private final HttpClientConfiguration configuration;

  public HttpClientConfigurationChangedEvent(final HttpClientConfiguration configuration) {
    this.configuration = configuration;
  }

  public HttpClientConfiguration getConfiguration() {
    return configuration;
  }
}
