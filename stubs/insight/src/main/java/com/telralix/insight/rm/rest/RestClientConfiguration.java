// Stand-in for the policy server's REST client: the server's address and how the HTTP client to it is made.
package com.telralix.insight.rm.rest;

import org.apache.http.impl.client.HttpClientBuilder;

public class RestClientConfiguration
{
  /**
   * Makes the builder of the HTTP client for a configuration.
   */
  @FunctionalInterface
  public interface HttpClientProvider
  {
    HttpClientBuilder createHttpClient(RestClientConfiguration configuration);
  }

  private String serverUrl;

  private HttpClientProvider httpClientProvider = configuration -> HttpClientBuilder.create().useSystemProperties();

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public HttpClientProvider getHttpClientProvider() {
    return httpClientProvider;
  }

  public void setHttpClientProvider(final HttpClientProvider httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }
}
