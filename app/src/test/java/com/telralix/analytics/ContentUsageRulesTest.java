/*
 * Exercises the usage-limit rules without a server, wiring a usage tracker and a circuit breaker
 * over one key-value store, secrets service and preference factory. The tracker records the first
 * exceeding of a hard limit in two places: a user preference and an encrypted secret whose id is
 * kept in the key-value store. The breaker's answer changes when that preference is moved into the
 * past. Java user preferences persist between runs, so each test clears the shared node before it
 * starts and after it ends.
 */
package com.telralix.analytics;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.prefs.Preferences;

import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreaker;
import com.telralix.analytics.internal.community.UsageTracker;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.analytics.limits.LimitType;
import com.telralix.nexus.licensing.ext.MultiProductPreferenceFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import static com.telralix.analytics.limits.ContentUsageLimits.getContentUtilization;
import static com.telralix.analytics.limits.ContentUtilization.FREE_TIER;
import static com.telralix.analytics.limits.ContentUtilization.HARD_THRESHOLD;
import static com.telralix.analytics.limits.ContentUtilization.SOFT_THRESHOLD;
import static com.telralix.analytics.limits.UsageLimitUtil.getFirstExceededDateKeyMasked;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the community edition's usage limits rest on: the thresholds, the first exceeding of a hard limit kept
 * for good, and the grace period after it, past which the circuit breaker blocks.
 */
class ContentUsageRulesTest
{
  /**
   * The preference key holding the first exceeding of the component count; the key-value entry of
   * the same name holds the latest exceeding instead.
   */
  private static final String COMPONENTS_EXCEEDED = "component_total_count_exceeded";

  @TempDir
  Path dataDir;

  private final GlobalKeyValueStore keyValueStore = new GlobalKeyValueStore();

  private final SecretsService secretsService = new SecretsService(new EncryptDecryptService("test"), keyValueStore);

  private final MultiProductPreferenceFactory preferenceFactory = new MultiProductPreferenceFactory();

  /**
   * The node the tracker writes to, read here directly to check what it stored.
   */
  private final Preferences preferences = Preferences.userRoot().node("org/sonatype/nexus/community");

  private final UsageTracker usageTracker = new UsageTracker(preferenceFactory, keyValueStore, secretsService);

  private ContentUsageCircuitBreaker circuitBreaker;

  @BeforeEach
  void setUp() throws Exception {
    preferences.clear();
    // A fresh breaker for each test, so a usage level set in one test cannot carry into the next.
    circuitBreaker = new ContentUsageCircuitBreaker(preferenceFactory, keyValueStore, secretsService,
        new EventManager(new DefaultListableBeanFactory()), new DeploymentAccess(dataDir.toString()));
  }

  @AfterEach
  void tearDown() throws Exception {
    preferences.clear();
    // flush writes the cleared node back to the persistent store, so a later run sees no stale
    // exceeding time.
    preferences.flush();
  }

  @Test
  void thresholdsRateComponentsAndDailyRequests() {
    // For components, 39,999 is free tier and 40,000 is already hard, so the hard step is
    // inclusive.
    assertEquals(FREE_TIER, getContentUtilization(LimitType.TOTAL_COMPONENT, 39_999));
    assertEquals(HARD_THRESHOLD, getContentUtilization(LimitType.TOTAL_COMPONENT, 40_000));
    // Daily requests turn soft at exactly 20,000; on the hard side only the value 100,000 is
    // checked.
    assertEquals(FREE_TIER, getContentUtilization(LimitType.REQUESTS_PER_DAY, 19_999));
    assertEquals(SOFT_THRESHOLD, getContentUtilization(LimitType.REQUESTS_PER_DAY, 20_000));
    assertEquals(HARD_THRESHOLD, getContentUtilization(LimitType.REQUESTS_PER_DAY, 100_000));
  }

  @Test
  void onlyTheFirstExceedingOfAHardLimitIsKept() throws Exception {
    // A soft result records nothing: there are no preference keys and no UNGPD entry.
    usageTracker.trackUsageLimitsExceeded(List.of(result("peak_requests_per_day", 50_000L, SOFT_THRESHOLD)));
    assertEquals(0, preferences.keys().length);
    assertTrue(keyValueStore.getKey("UNGPD").isEmpty());

    // The first hard result stores its time in millis as a preference and also as an encrypted
    // secret under the masked key; decrypting that secret gives the same number as text.
    usageTracker.trackUsageLimitsExceeded(List.of(result("component_total_count", 40_000L, HARD_THRESHOLD)));
    long first = preferences.getLong(COMPONENTS_EXCEEDED, 0);
    String secretId = keyValueStore.getString(getFirstExceededDateKeyMasked(COMPONENTS_EXCEEDED)).orElseThrow();
    assertEquals(String.valueOf(first), new String(secretsService.from(secretId).decrypt()));
    assertTrue(keyValueStore.getKey("UNGPD").isPresent());

    // The 5 ms pause makes the second call's time strictly later, so the last assertion can tell
    // the updated latest time from the kept first one.
    Thread.sleep(5);
    usageTracker.trackUsageLimitsExceeded(List.of(result("component_total_count", 45_000L, HARD_THRESHOLD)));
    assertEquals(first, preferences.getLong(COMPONENTS_EXCEEDED, 0));
    assertEquals(secretId, keyValueStore.getString(getFirstExceededDateKeyMasked(COMPONENTS_EXCEEDED)).orElseThrow());
    assertTrue(Long.parseLong(keyValueStore.getString(COMPONENTS_EXCEEDED).orElseThrow()) > first);
  }

  @Test
  void blockingStartsThirtyDaysAfterTheFirstExceeding() {
    // With no exceeding recorded, a hard level on its own does not block.
    circuitBreaker.setUsageLevel(HARD_THRESHOLD);
    assertFalse(circuitBreaker.isBlocking());

    usageTracker.trackUsageLimitsExceeded(List.of(result("component_total_count", 40_000L, HARD_THRESHOLD)));
    // Right after the first exceeding the grace period is still running; setUsageLevel is repeated
    // after each change before isBlocking is read.
    circuitBreaker.setUsageLevel(HARD_THRESHOLD);
    assertFalse(circuitBreaker.isBlocking());

    // Backdating the first exceeding by 30 days ends the grace period, and the breaker blocks.
    preferences.putLong(COMPONENTS_EXCEEDED, daysAgo(30));
    circuitBreaker.setUsageLevel(HARD_THRESHOLD);
    assertTrue(circuitBreaker.isBlocking());

    // Dropping to the soft level lifts the block even though the old exceeding is kept.
    circuitBreaker.setUsageLevel(SOFT_THRESHOLD);
    assertFalse(circuitBreaker.isBlocking());
  }

  @Test
  void aFirstExceedingRecordedEarlierKeepsTheLongerGracePeriod() {
    // An exceeding stored 31 days earlier is left as the first one, and in this case the tracker
    // writes no UNGPD entry.
    preferences.putLong(COMPONENTS_EXCEEDED, daysAgo(31));
    usageTracker.trackUsageLimitsExceeded(List.of(result("component_total_count", 40_000L, HARD_THRESHOLD)));
    assertTrue(keyValueStore.getKey("UNGPD").isEmpty());

    circuitBreaker.setUsageLevel(HARD_THRESHOLD);
    // At 31 days this earlier exceeding does not block yet, although 30 days did in the test
    // above; by 45 days it does.
    assertFalse(circuitBreaker.isBlocking());

    preferences.putLong(COMPONENTS_EXCEEDED, daysAgo(45));
    circuitBreaker.setUsageLevel(HARD_THRESHOLD);
    assertTrue(circuitBreaker.isBlocking());
  }

  /**
   * Wraps a metric name, value and utilization in an evaluator result, passing an empty list for
   * the remaining argument.
   */
  private static EvaluatorResult result(final String metric, final Long value, final ContentUtilization utilization) {
    return new EvaluatorResult(metric, value, List.of(), utilization);
  }

  /**
   * Epoch millis for the given number of days before now, the form the exceeding preference holds.
   */
  private static long daysAgo(final int days) {
    return Instant.now().minus(days, ChronoUnit.DAYS).toEpochMilli();
  }
}
