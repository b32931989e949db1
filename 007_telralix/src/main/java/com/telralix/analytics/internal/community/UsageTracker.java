/*
 * Records when hard usage limits are exceeded, from evaluator results. For each result at the hard
 * threshold whose metric value reaches its configured limit, the current time is written under an
 * unmasked store key on every call, while the first occurrence is kept in a product preference
 * node and as an encrypted token under a masked key, which CommunityAnalytics decrypts for its
 * grace period. A boolean store entry is set when a hard limit is exceeded with no earlier record.
 */
package com.telralix.analytics.internal.community;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.limits.ContentUsageLimits;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.analytics.limits.LimitType;
import com.telralix.analytics.limits.UsageLimitUtil;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.MultiProductPreferenceFactory;

import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.sonatype.nexus.kv.ValueType;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
public class UsageTracker
{
  private static final Logger log = LoggerFactory.getLogger(UsageTracker.class);

  private final MultiProductPreferenceFactory productPreferenceFactory;

  private final GlobalKeyValueStore globalKeyValueStore;

  private final SecretsService secretsService;

  @Autowired
  public UsageTracker(final MultiProductPreferenceFactory productPreferenceFactory,
                      final GlobalKeyValueStore globalKeyValueStore,
                      final SecretsService secretsService)
  {
    this.productPreferenceFactory = productPreferenceFactory;
    this.globalKeyValueStore = globalKeyValueStore;
    this.secretsService = secretsService;
  }

  /**
   * Both "already recorded" flags are read before this iteration's writes, so a first crossing
   * counts as having no earlier record. With two results for the same metric, the second sees the
   * first one's writes, which sets both flags and leaves the final entry unset. An empty list
   * writes nothing.
   */
  public void trackUsageLimitsExceeded(List<EvaluatorResult> results) {
    boolean hasPreferencesSaved = false;
    boolean hasFirstLimitExceededDateSaved = false;
    boolean exceedsAnyHardLimit = false;

    for (EvaluatorResult result : results) {
      ContentUtilization utilization = result.getUtilization();
      String metricName = result.getMetricName();
      String preferenceKey = metricName + "_exceeded";
      Preferences preferences = productPreferenceFactory.nodeForProduct("COMMUNITY");

      // A stored 0 is treated the same as no entry.
      boolean alreadyExists = preferences.getLong(preferenceKey, 0) != 0;
      if (alreadyExists) {
        hasPreferencesSaved = true;
      }

      String maskedKey = UsageLimitUtil.getFirstExceededDateKeyMasked(preferenceKey);
      if (globalKeyValueStore.getKey(maskedKey).isPresent()) {
        hasFirstLimitExceededDateSaved = true;
      }

      boolean exceedsHardLimit = utilization == ContentUtilization.HARD_THRESHOLD &&
          isUsageLimitExceeded(result, utilization);

      if (exceedsHardLimit) {
        exceedsAnyHardLimit = true;
        long currentTime = System.currentTimeMillis();
        // This unmasked entry is overwritten with the latest time on each call that finds the
        // limit exceeded, while the preference and masked entry hold the first time only.
        globalKeyValueStore.setKey(new NexusKeyValue(preferenceKey, ValueType.NUMBER, currentTime));
        // Depends on the preference alone: when it exists, nothing else is written here even if
        // the masked entry is missing.
        if (!alreadyExists) {
          preferences.putLong(preferenceKey, currentTime);
          flushPreferences(preferences);
          saveFirstLimitExceededDate(preferenceKey, currentTime);
        }
      }
    }

    // flag a hard limit exceeded for the first time, with no earlier record in preferences or the store
    if (!hasPreferencesSaved && !hasFirstLimitExceededDateSaved && exceedsAnyHardLimit) {
      globalKeyValueStore.setKey(new NexusKeyValue("UNGPD", ValueType.BOOLEAN, true));
    }
  }

  private void flushPreferences(Preferences preferences) {
    try {
      preferences.flush();
    }
    catch (BackingStoreException e) {
      log.error("Failed to flush preferences", e);
    }
  }

  /**
   * Encrypts the decimal text of the millisecond time and stores only the returned secret id as a
   * character value; an existing masked entry is never replaced.
   */
  private void saveFirstLimitExceededDate(String key, long currentTime) {
    String maskedKey = UsageLimitUtil.getFirstExceededDateKeyMasked(key);
    if (!globalKeyValueStore.getKey(maskedKey).isPresent()) {
      char[] currentTimeValue = String.valueOf(currentTime).toCharArray();
      String secretToken = secretsService.encrypt(maskedKey, currentTimeValue, UserIdHelper.get()).getId();
      globalKeyValueStore.setKey(new NexusKeyValue(maskedKey, ValueType.CHARACTER, secretToken));
    }
  }

  /**
   * Only the two metric names below can count as exceeded; any other metric returns false even at
   * the hard threshold.
   */
  private boolean isUsageLimitExceeded(EvaluatorResult result, ContentUtilization utilization) {

    if (result.getMetricName().equals("component_total_count")) {
      return isLimitExceeded(result, utilization, LimitType.TOTAL_COMPONENT);
    }

    if (result.getMetricName().equals("peak_requests_per_day")) {
      return isLimitExceeded(result, utilization, LimitType.REQUESTS_PER_DAY);
    }

    return false;
  }

  private boolean isLimitExceeded(EvaluatorResult result, ContentUtilization utilization, LimitType limitType) {
    long metricValue = result.getMetricValue();

    // Limits are looked up by threshold, then by limit type, and a missing map or limit means not
    // exceeded. The comparison is inclusive: with a limit of 1000, a value of 1000 is exceeded and
    // 999 is not.
    Map<LimitType, Long> usageLimits = ContentUsageLimits.USAGE_LIMITS.get(utilization);
    if (usageLimits == null) {
      return false;
    }

     Long limitResult = usageLimits.get(limitType);
     if (limitResult != null && metricValue >= limitResult) {
        return true;
     }
     return false;
  }
}
