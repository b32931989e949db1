/*
 * Decides whether a request that failed with an IOException should be tried again, sleeping for a
 * growing delay before answering yes. The attempt count, the current delay and the summed delay
 * are fields that each call to retryRequest updates, so the delays keep growing across all calls
 * made on the same instance.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
public class AuditRetryStrategy extends ComponentSupport {

  private static final long MAX_TOTAL_RETRY_TIME = 900000;
  private static final long MAX_RETRY_TIME = 30000;

  private final SleepService sleepService;
  private final RetryWhitelist retryWhitelist;

  private int retryCount = 0;
  private long delay = 1000;
  private long totalDelay;

  @Inject
  public AuditRetryStrategy(final SleepService sleepService, final RetryWhitelist retryWhitelist)
  {
    this.sleepService = Preconditions.checkNotNull(sleepService);
    this.retryWhitelist = Preconditions.checkNotNull(retryWhitelist);
  }

  public boolean retryRequest(final IOException exception)
  {
    retryCount++;

    if (!retryWhitelist.doRetry(exception)) {
      log.debug("Retry retryCount={}, the exception is not whitelisted, retryRequest=false", retryCount);
      return false;
    }

    // This compares the total from before the current attempt's delay is added, so the time
    // actually slept can pass 900000 by up to one delay.
    if (totalDelay > MAX_TOTAL_RETRY_TIME) {
      log.debug("Retry retryCount={}, totalDelay={} exceeded the maximum allowed of {}, retryRequest=false", retryCount, totalDelay, MAX_TOTAL_RETRY_TIME);
      return false;
    }

    // back off exponentially, capped per attempt
    delay = Math.min(MAX_RETRY_TIME, (long) (delay * 1.5));
    totalDelay += delay;

    try {
      // An interrupted sleep ends retrying, and totalDelay already includes the delay that was cut
      // short.
      sleepService.sleep(delay);
    }
    catch (InterruptedException e) {
      log.debug("Retry interrupted, retryRequest=false", e);
      return false;
    }

    log.debug("Retry retryCount={}, retryRequest=true", retryCount);
    return true;
  }
}
