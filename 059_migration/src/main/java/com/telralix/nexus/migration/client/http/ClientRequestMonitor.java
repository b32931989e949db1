package com.telralix.nexus.migration.client.http;

import java.util.concurrent.atomic.AtomicInteger;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import jakarta.inject.Singleton;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.springframework.stereotype.Component;

/**
 * Watches the requests to the migration agent: after a failed request the next one waits a little longer (up to a
 * minute); without indefinite retry, the fourth failure in a row ends the retries.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class ClientRequestMonitor
    extends ComponentSupport
    implements RequestMonitorController
{
  private static final int MAX_DELAY_SECONDS = 60;

  private static final int MAX_RETRIES = 3;

  private final AtomicInteger failures = new AtomicInteger();

  private volatile boolean indefiniteRetry;

  @Override
  public void setIndefiniteRetry(final boolean indefiniteRetry) {
    this.indefiniteRetry = indefiniteRetry;
  }

  /**
   * Whether a request may be tried (again): always under indefinite retry, else while the failures in a row are
   * fewer than the retries allowed.
   */
  public boolean isIndefiniteRetry() {
    return indefiniteRetry || failures.get() <= MAX_RETRIES;
  }

  public void maybeDelayRequest() throws InterruptedException {
    int failed = failures.get();
    if (failed > 0) {
      Time.seconds(Math.min(failed, MAX_DELAY_SECONDS)).sleep();
    }
  }

  public void requestSuccessful() {
    failures.set(0);
  }

  public void requestFailed(final String message) {
    int failed = failures.incrementAndGet();
    log.warn("Request to the migration agent failed ({} in a row): {}", failed, message);
    if (!isIndefiniteRetry()) {
      failures.set(0);
      throw new IllegalStateException("Migration agent request failed " + failed + " times: " + message);
    }
  }
}
