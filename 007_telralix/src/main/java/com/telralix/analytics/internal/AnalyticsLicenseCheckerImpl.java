/*
 * Decides whether analytics may be sent. Without an installed licence the answer is always yes;
 * with one, a GET to the configured URL carrying the licence fingerprint decides, and only status
 * 200 authorizes. The answer, refusal and failure alike, is kept for a day. clearCache forgets it,
 * and updateUrl changes the URL and then forgets it, so the next check asks the server again.
 * Checks and clearing are synchronized, so callers wait on a check in progress rather than asking
 * twice.
 */
package com.telralix.analytics.internal;

import com.telralix.analytics.AnalyticsLicenseChecker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Analytics go out unless a licence is installed that the phone home server does not authorize: with a licence,
 * the server (setting nexus.analytics.licenseCheckUrl) is asked with the licence fingerprint and a 200 answer
 * authorizes. The answer is kept for a day; an unreachable server authorizes nothing.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AnalyticsLicenseCheckerImpl
    extends ComponentSupport
    implements AnalyticsLicenseChecker
{
  private static final Duration CACHE_TIME = Duration.ofDays(1);

  private static final String LICENSE_FINGERPRINT_HEADER = "X-CLM-Token";

  private final ApplicationLicense applicationLicense;

  private final HttpClientManager httpClientManager;

  /**
   * Volatile because updateUrl writes it without the lock that askServer runs under.
   */
  private volatile String url;

  @Nullable
  private Boolean authorized;

  /**
   * Set and cleared together with authorized, so checked is never null while authorized is set.
   */
  @Nullable
  private Instant checked;

  @Autowired
  public AnalyticsLicenseCheckerImpl(
      final ApplicationLicense applicationLicense,
      final HttpClientManager httpClientManager,
      @Value("${nexus.analytics.licenseCheckUrl:http://127.0.0.1:9}") final String url)
  {
    this.applicationLicense = checkNotNull(applicationLicense);
    this.httpClientManager = checkNotNull(httpClientManager);
    this.url = checkNotNull(url);
  }

  @Override
  public synchronized boolean analyticsSubmissionAuthorized() {
    if (!applicationLicense.isInstalled()) {
      return true;
    }
    // Example: if checked at noon, the answer is reused until noon the next day, and the first
    // call after that asks again.
    if (authorized == null || checked.plus(CACHE_TIME).isBefore(Instant.now())) {
      authorized = askServer();
      checked = Instant.now();
    }
    return authorized;
  }

  @Override
  public synchronized void clearCache() {
    authorized = null;
    checked = null;
  }

  @Override
  public void updateUrl(final String url) {
    this.url = checkNotNull(url);
    clearCache();
  }

  private boolean askServer() {
    HttpGet get = new HttpGet(url);
    get.setHeader(LICENSE_FINGERPRINT_HEADER, applicationLicense.getFingerprint());
    // A new client per check; both it and the response are closed when the check ends.
    try (CloseableHttpClient client = httpClientManager.create();
         CloseableHttpResponse response = client.execute(get)) {
      return response.getStatusLine().getStatusCode() == 200;
    }
    catch (IOException e) {
      log.debug("Analytics licence check at {} failed", url, e);
      // An unreachable server counts as a refusal and, like one, is cached for a day.
      return false;
    }
  }
}
