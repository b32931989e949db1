/*
 * Stand-in for the host's HTTP client defaults: the retry count and request timeout outbound HTTP uses when the
 * configuration sets none (settings nexus.httpclient.retries, nexus.httpclient.requestTimeoutSeconds).
 */
package org.sonatype.nexus.httpclient;

import org.sonatype.goodies.common.Time;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HttpDefaultsCustomizer
{
  private final int retryCount;

  private final Time requestTimeout;

  public HttpDefaultsCustomizer(
      @Value("${nexus.httpclient.retries:2}") final int retryCount,
      @Value("${nexus.httpclient.requestTimeoutSeconds:20}") final int requestTimeoutSeconds)
  {
    this.retryCount = retryCount;
    this.requestTimeout = Time.seconds(requestTimeoutSeconds);
  }

  public int getRetryCount() {
    return retryCount;
  }

  public Time getRequestTimeout() {
    return requestTimeout;
  }
}
