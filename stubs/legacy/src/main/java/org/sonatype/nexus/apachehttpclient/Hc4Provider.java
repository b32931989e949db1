/*
 * Stand-in for the older host's HTTP client provider: Apache HttpClient 4 clients set up with the
 * server's remote connection settings.
 */
package org.sonatype.nexus.apachehttpclient;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public interface Hc4Provider
{
  /**
   * A client with the global remote connection settings.
   */
  HttpClient createHttpClient();

  /**
   * A builder set up from the context, to customize before building the client.
   */
  Builder prepareHttpClient(RemoteStorageContext context);

  class Builder
  {
    private final HttpClientBuilder httpClientBuilder;

    public Builder(final HttpClientBuilder httpClientBuilder) {
      this.httpClientBuilder = httpClientBuilder;
    }

    public HttpClientBuilder getHttpClientBuilder() {
      return httpClientBuilder;
    }

    public HttpClient build() {
      return httpClientBuilder.build();
    }
  }
}
