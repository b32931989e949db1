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
  public static class Configuration
  {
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
    HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
    if (configuration.getUserAgent() != null) {
      builder.setUserAgent(configuration.getUserAgent());
    }
    return builder.build();
  }
}
