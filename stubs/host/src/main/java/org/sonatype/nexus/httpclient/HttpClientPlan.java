/*
 * Stand-in for the host's HTTP client plan: the builder of an outbound client, which customizers change
 * before it is built.
 */
package org.sonatype.nexus.httpclient;

import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientPlan
{
  public interface Customizer
  {
    void customize(HttpClientPlan plan);
  }

  private final HttpClientBuilder client = HttpClientBuilder.create();

  public HttpClientBuilder getClient() {
    return client;
  }
}
