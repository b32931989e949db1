/*
 * Sends one analytics report at a time to the phone home server as a JSON POST. The HTTP client is
 * created on start, or on the first report when start has not run, and closed on stop; a report
 * sent after stop creates a new one. A status outside 200 to 299 throws IllegalStateException, and
 * an I/O or serialization failure throws UncheckedIOException, so the caller learns of every
 * failed submission.
 */
package com.telralix.analytics.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.analytics.AnalyticsReportService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Posts analytics reports as JSON to the phone home server (setting nexus.analytics.url) with the licence
 * fingerprint, when a licence is installed, in the X-CLM-Token header. A refused or failed post throws.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class AnalyticsReportServiceImpl
    extends ComponentSupport
    implements AnalyticsReportService
{
  private static final String LICENSE_FINGERPRINT_HEADER = "X-CLM-Token";

  /**
   * Default Jackson settings, so the report is written from its getters: timestamp, nodeId and
   * metrics.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  private final HttpClientManager httpClientManager;

  private final ApplicationLicense applicationLicense;

  /**
   * Volatile because overrideUrl changes it without locking while reports may be in flight; a
   * changed URL applies from the next report.
   */
  private volatile String url;

  @Nullable
  private CloseableHttpClient httpClient;

  @Autowired
  public AnalyticsReportServiceImpl(
      final HttpClientManager httpClientManager,
      final ApplicationLicense applicationLicense,
      @Value("${nexus.analytics.url:http://127.0.0.1:9}") final String url)
  {
    this.httpClientManager = checkNotNull(httpClientManager);
    this.applicationLicense = checkNotNull(applicationLicense);
    this.url = checkNotNull(url);
  }

  @Override
  public synchronized void start() {
    if (httpClient == null) {
      httpClient = httpClientManager.create();
    }
  }

  @Override
  public synchronized void stop() throws IOException {
    if (httpClient != null) {
      httpClient.close();
      // Cleared so a later start or report builds a fresh client instead of reusing the closed
      // one.
      httpClient = null;
    }
  }

  @Override
  public void report(final AnalyticsReport report) {
    HttpPost post = new HttpPost(url);
    String fingerprint = applicationLicense.getFingerprint();
    // Without a fingerprint the post carries no such header at all.
    if (fingerprint != null) {
      post.setHeader(LICENSE_FINGERPRINT_HEADER, fingerprint);
    }
    try {
      post.setEntity(new ByteArrayEntity(objectMapper.writeValueAsBytes(report), ContentType.APPLICATION_JSON));
      try (CloseableHttpResponse response = client().execute(post)) {
        int status = response.getStatusLine().getStatusCode();
        // Example: 200 and 204 pass; 302, 404 and 500 throw, and the response is still closed by
        // the try block.
        if (status < 200 || status > 299) {
          throw new IllegalStateException("Phone home server answered " + response.getStatusLine());
        }
      }
      log.debug("Reported {} analytics values to {}", report.getMetrics().size(), url);
    }
    catch (IOException e) {
      // Jackson's JsonProcessingException is an IOException too, so a report that cannot be
      // serialized also ends up here.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void overrideUrl(final String phoneHomeServerUrl) {
    this.url = checkNotNull(phoneHomeServerUrl);
  }

  /**
   * Calling start under the same lock ensures a client exists even when start was never called or
   * stop ran before.
   */
  private synchronized CloseableHttpClient client() {
    start();
    return httpClient;
  }
}
