/*
 * Decides whether a failed request may be retried and, if so, blocks the caller for a growing
 * back-off first. retryRequest counts the call, refuses exceptions the RetryWhitelist rejects,
 * stops once the summed sleep exceeds fifteen minutes, and otherwise multiplies the delay by 1.5,
 * capped at thirty seconds, before sleeping through SleepService. The counters are instance fields
 * that accumulate across calls, and prototype scope gives each injection its own instance.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.min;
import static org.sonatype.goodies.common.Time.minutes;
import static org.sonatype.goodies.common.Time.seconds;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AuditRetryStrategy
    extends ComponentSupport
{
  //TODO: Make these user configurable?
  // 15 mins
  private static final long MAX_TOTAL_RETRY_TIME = minutes(15).toMillis();

  // 30 seconds
  private static final long MAX_RETRY_TIME = seconds(30).toMillis();

  private final SleepService sleepService;

  private final RetryWhitelist retryWhitelist;
    
    private int retryCount = 0;

  /**
   * Initial delay in milliseconds; it is scaled before the first sleep, so the first real wait is
   * 1500 ms.
   */
  private long delay = 1000;

  /**
   * Sum of all sleeps so far, compared against MAX_TOTAL_RETRY_TIME on each call.
   */
  private long totalDelay;

  @Autowired
  public AuditRetryStrategy(final SleepService sleepService,
                            final RetryWhitelist retryWhitelist)
  {
    this.sleepService = checkNotNull(sleepService);
    this.retryWhitelist = checkNotNull(retryWhitelist);
  }

  /**
   * Determines whether a failing request should be retried, sleeping with a growing delay before allowing the retry.
   *
   * @param exception the exception that caused the request to fail
   * @return true if the failing request should be retried, false otherwise
   */
    public boolean retryRequest(Exception exception) {
        // Incremented before any check, so refused calls still appear in the logged count.
        retryCount++;

        if (!retryWhitelist.doRetry(exception)) {
            log.debug("Retry retryCount={}, the exception is not whitelisted, retryRequest=false", retryCount);
            return false;
        }

        // Checked before the new delay is added, so the total can pass 900000 ms by up to one
        // 30-second sleep before retries stop.
        if (totalDelay > MAX_TOTAL_RETRY_TIME) {
            log.debug("Retry retryCount={}, totalDelay={} exceeded the maximum allowed of {}, retryRequest=false", retryCount, totalDelay, MAX_TOTAL_RETRY_TIME);
            return false;
        }

        // Starting from 1000 the sleeps are 1500, 2250, 3375, 5062 (the cast truncates 5062.5),
        // 7593, 11389, 17083 and 25624, and every later one is 30000.
        delay = min(MAX_RETRY_TIME, (long) (delay * 1.5));
        totalDelay += delay;

        try {
            sleepService.sleep(delay);
        }
        catch (InterruptedException e) {
            // An interrupted back-off ends retrying, just like an unlisted exception.
            log.debug("Retry interrupted, retryRequest=false", e);
            return false;
        }

        log.debug("Retry retryCount={}, retryRequest=true", retryCount);
        return true;
    }
}
