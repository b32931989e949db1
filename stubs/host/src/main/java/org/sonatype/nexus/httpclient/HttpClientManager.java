/*
 * Stand-in for the host's HTTP client manager: holds the HTTP client configuration in memory (all defaults at
 * start). It builds no clients.
 */
package org.sonatype.nexus.httpclient;

import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.internal.httpclient.HttpClientConfigurationData;
import org.springframework.stereotype.Component;

@Component
public class HttpClientManager
{
  private HttpClientConfiguration configuration = new HttpClientConfigurationData();

  public synchronized HttpClientConfiguration getConfiguration() {
    return configuration;
  }

  public synchronized void setConfiguration(final HttpClientConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * A new configuration with all defaults.
   */
  public HttpClientConfiguration newConfiguration() {
    return new HttpClientConfigurationData();
  }
}
