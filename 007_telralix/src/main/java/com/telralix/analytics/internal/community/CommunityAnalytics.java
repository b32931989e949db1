/*
 * Counts throttled requests, derives a grace-period status and reports content utilization,
 * exposing each as a Dropwizard metric gauge. Hosted and proxy throttling events from the event
 * bus increment one of two atomic counters, which reset() sets back to zero. The grace status
 * takes the oldest first-exceeded timestamp from a Java preferences node and from encrypted
 * entries in the global key-value store, then adds thirty days. Utilization is ranked from the
 * evaluator manager's current results.
 */
package com.telralix.analytics.internal.community;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.repository.proxy.ProxyThrottledRequestEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.telralix.analytics.limits.UsageLimitUtil.getFirstExceededDateKeyMasked;
import static java.lang.String.format;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.sonatype.nexus.common.time.DateHelper.oldestDate;
import static org.sonatype.nexus.common.time.DateHelper.oldestDateFromLongs;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
public class CommunityAnalytics
    extends ComponentSupport
    implements AnalyticsMarker, EventAware
{
  /**
   * Counts requests that throttling actually blocked; atomic because the event handlers allow
   * concurrent delivery.
   */
  private final AtomicInteger throttledRequestCount = new AtomicInteger(0);

  /**
   * Counts requests throttling let through that would have been blocked had no grace period
   * applied.
   */
  private final AtomicInteger graceThrottledRequestCount = new AtomicInteger(0);

  private final GlobalKeyValueStore globalKeyValueStore;

  private final ContentUsageEvaluatorManager evaluator;

  private static final String PREFS_PATH = "org/sonatype/nexus/community";

  private final SecretsService secretsService;

  /**
   * Kept between calls and written only when a first-exceeded date is found, so it stays null
   * until then and keeps its last value if both sources later come back empty.
   */
  private Instant gracePeriodEnds;

  private final ApplicationVersion applicationVersion;

  private static final String PRO_EDITION = "PRO";

  @Autowired
  public CommunityAnalytics(
      final GlobalKeyValueStore globalKeyValueStore,
      final ContentUsageEvaluatorManager evaluator,
      final SecretsService secretsService,
      final ApplicationVersion applicationVersion)
  {
    this.globalKeyValueStore = requireNonNull(globalKeyValueStore);
    this.evaluator = requireNonNull(evaluator);
    this.applicationVersion = requireNonNull(applicationVersion);
    this.secretsService = requireNonNull(secretsService);
  }

  @Gauge(name = "nexus.analytics.throttled_requests", absolute = true)
  public int getThrottledRequests() {
    return throttledRequestCount.get();
  }

  @Gauge(name = "nexus.analytics.grace_throttled_requests", absolute = true)
  public int getGraceThrottledRequests() {
    return graceThrottledRequestCount.get();
  }

  /**
   * The cached gauge reuses its last value for five minutes, so the preference and store lookups
   * run at most that often through this metric.
   */
  @CachedGauge(name = "nexus.analytics.grace_period_status", absolute = true, timeout = 5, timeoutUnit = MINUTES)
  public String getGracePeriodStatus() {
    return getGracePeriodStatusString();
  }

  @Gauge(name = "nexus.analytics.content_utilization", absolute = true)
  public String getContentUtilization() {
    return getUtilization(evaluator);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final HostedThrottledRequestEvent hostedThrottledRequestEvent) {
    // An event that was not blocked counts as a grace request and a blocked one as a throttled
    // request; the proxy handler below splits events the same way.
    if (!hostedThrottledRequestEvent.isBlocked()) {
      log.trace("Hosted request would have been blocked outside of grace period");
      graceThrottledRequestCount.incrementAndGet();
    }

    if (hostedThrottledRequestEvent.isBlocked()) {
      log.trace("Hosted request blocked due to throttling");
      throttledRequestCount.incrementAndGet();
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final ProxyThrottledRequestEvent proxyThrottledRequestEvent) {
    if (!proxyThrottledRequestEvent.isBlocked()) {
      log.trace("Proxy request would have been blocked outside of grace period");
      graceThrottledRequestCount.incrementAndGet();
    }

    if (proxyThrottledRequestEvent.isBlocked()) {
      log.trace("Proxy request blocked due to throttling");
      throttledRequestCount.incrementAndGet();
    }
  }

  /**
   * Clears both counters but leaves the cached grace-period end untouched.
   */
  @Override
  public void reset() {
    log.trace("Resetting throttled analytics");
    throttledRequestCount.set(0);
    graceThrottledRequestCount.set(0);
  }

  private String getGracePeriodStatusString() {
    calculateGracePeriodEnds();
    // Null means no first-exceeded date has ever been found, reported as an empty status.
    if (gracePeriodEnds == null) {
      return "";
    }
    Instant now = Instant.now();
    // The end instant itself already counts as ENDED, since isBefore is false when the two are
    // equal.
    if (now.isBefore(gracePeriodEnds)) {
      return "STARTED";
    }
    else {
      return "ENDED";
    }
  }

  private void calculateGracePeriodEnds() {
    Date oldestDateFromPreferences = getOldestDateFromPreferences();
    Date oldestDateFromDB = getOldestDateFromDB();
    if (oldestDateFromPreferences != null || oldestDateFromDB != null) {
      // Example: an oldest timestamp of t milliseconds gives an end of t plus 30 × 86,400,000 ms.
      Date oldestDate = oldestDate(Arrays.asList(oldestDateFromPreferences, oldestDateFromDB));
      // the grace period lasts 30 days from the first time a limit was exceeded
      gracePeriodEnds = oldestDate.toInstant().plus(30, DAYS);
    }
  }

  private Date getOldestDateFromPreferences() {
    Preferences preferences = Preferences.userRoot().node(PREFS_PATH);
    // Both keys default to 0 when missing, the same value the store lookup returns for an absent
    // or unreadable entry.
    long componentExceededTimestamp = preferences.getLong("component_total_count_exceeded", 0);
    long requestsExceededTimestamp = preferences.getLong("peak_requests_per_day_exceeded", 0);
    return oldestDateFromLongs(Arrays.asList(componentExceededTimestamp, requestsExceededTimestamp));
  }

  private Date getOldestDateFromDB() {
    String componentKey = getFirstExceededDateKeyMasked("component_total_count_exceeded");
    String requestsKey = getFirstExceededDateKeyMasked("peak_requests_per_day_exceeded");
    // Null only when both keys are absent, so a store record that decodes to 0 still goes through
    // oldestDateFromLongs.
    if (!globalKeyValueStore.getString(componentKey).isPresent()
        && !globalKeyValueStore.getString(requestsKey).isPresent()) {
      return null;
    }
    long componentExceededTimestamp = getFirstExceededDateTimestamp(componentKey);
    long requestsExceededTimestamp = getFirstExceededDateTimestamp(requestsKey);
    return oldestDateFromLongs(Arrays.asList(componentExceededTimestamp, requestsExceededTimestamp));
  }

  /**
   * Reads back what UsageTracker stores: the entry holds a secret token, and decrypting it yields
   * the millisecond timestamp as decimal text.
   */
  private long getFirstExceededDateTimestamp(final String key) {
    String firstExceededToken = globalKeyValueStore.getString(key).orElse(null);
    // An absent or empty token yields 0 without calling the secrets service.
    if (firstExceededToken == null || firstExceededToken.isEmpty()) {
      return 0;
    }
    String firstExceededValueDecrypted = String.valueOf(secretsService.from(firstExceededToken).decrypt());
    String matchesOnlyNumbersRegex = "-?\\d+";
    // Only an optional minus sign and digits pass, so other decrypted text is logged and read as
    // 0; a digit string beyond the long range still passes and makes Long.parseLong throw
    // NumberFormatException.
    if (!firstExceededValueDecrypted.matches(matchesOnlyNumbersRegex)) {
      log.error(format("%s is not a valid long", firstExceededValueDecrypted));
      return 0;
    }
    return Long.parseLong(firstExceededValueDecrypted);
  }

  private String getUtilization(ContentUsageEvaluatorManager evaluator) {
    List<EvaluatorResult> evaluatorResults = evaluator.getEvaluatorResults();
    return extractContentUtilization(evaluatorResults).toString();
  }

  /**
   * The PRO edition reports FULL whatever the results say; otherwise one HARD_THRESHOLD result
   * outweighs any number of SOFT_THRESHOLD ones, and an empty list yields FREE_TIER.
   */
  private ContentUtilization extractContentUtilization(List<EvaluatorResult> evaluatorResults) {
    if (applicationVersion.getEdition().equals(PRO_EDITION)) {
      return ContentUtilization.FULL;
    }
    if (evaluatorResults.stream().anyMatch(it -> it.getUtilization() == ContentUtilization.HARD_THRESHOLD)) {
      return ContentUtilization.HARD_THRESHOLD;
    }
    if (evaluatorResults.stream().anyMatch(it -> it.getUtilization() == ContentUtilization.SOFT_THRESHOLD)) {
      return ContentUtilization.SOFT_THRESHOLD;
    }
    return ContentUtilization.FREE_TIER;
  }
}
