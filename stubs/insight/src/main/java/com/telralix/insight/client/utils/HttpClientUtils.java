// Stand-in for the client library's HttpClientUtils (outside library): HTTP client settings and creation.
package com.telralix.insight.client.utils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class HttpClientUtils
{
  private HttpClientUtils() {
  }

  /**
   * The server a client talks to and how it introduces itself.
   */
  /**
   * Makes the builder of the HTTP client for a configuration.
   */
  @FunctionalInterface
  public interface HttpClientProvider
  {
    HttpClientBuilder createHttpClient(Configuration configuration);
  }

  public static class Configuration
  {
    private HttpClientProvider httpClientProvider;

    public HttpClientProvider getHttpClientProvider() {
      return httpClientProvider;
    }

    public void setHttpClientProvider(final HttpClientProvider httpClientProvider) {
      this.httpClientProvider = httpClientProvider;
    }

    private String serverUrl;

    private String userAgent;

    public String getServerUrl() {
      return serverUrl;
    }

    public void setServerUrl(final String serverUrl) {
      this.serverUrl = serverUrl;
    }

    public String getUserAgent() {
      return userAgent;
    }

    public void setUserAgent(final String userAgent) {
      this.userAgent = userAgent;
    }
  }

  static CloseableHttpClient createClient(final Configuration configuration) {
    HttpClientBuilder builder = configuration.getHttpClientProvider() != null
        ? configuration.getHttpClientProvider().createHttpClient(configuration)
        : HttpClientBuilder.create().useSystemProperties();
    if (configuration.getUserAgent() != null) {
      builder.setUserAgent(configuration.getUserAgent());
    }
    return builder.build();
  }
}
