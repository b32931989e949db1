/*
 * Reports cleanup policy analytics as gauges cached for five minutes: how many policies are
 * stored, how often each criterion key appears across all policies, and a per-policy copy of the
 * criteria with the format added. Each gauge reads the policy storage directly, and the class
 * itself keeps no state.
 */
package com.telralix.analytics.internal;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.sonatype.nexus.cleanup.storage.CleanupPolicy;
import org.sonatype.nexus.cleanup.storage.CleanupPolicyStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class CleanupAnalytics
    implements AnalyticsMarker
{
  private final CleanupPolicyStorage cleanupPolicyStorage;

  @Autowired
  public CleanupAnalytics(final CleanupPolicyStorage cleanupPolicyStorage) {
    this.cleanupPolicyStorage = cleanupPolicyStorage;
  }

  /**
   * Returns the storage's own count. Within the five-minute cache window, changes to the policies
   * are not seen.
   */
  @CachedGauge(name = "nexus.analytics.cleanup_policy_count", absolute = true, timeout = 5,  timeoutUnit = TimeUnit.MINUTES)
  public Long count() {
    return cleanupPolicyStorage.count();
  }

  @CachedGauge(name = "nexus.analytics.cleanup_policy_criteria", absolute = true, timeout = 5,  timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, Object>> countCriteria() {
    // Counts criterion keys across policies and sorts them by key name. For example, policies with
    // criteria keys {lastDownloaded, regex} and {regex} give [{type=lastDownloaded, count=1},
    // {type=regex, count=2}]. Criterion values are ignored.
    return cleanupPolicyStorage.getAll().stream()
        .map(CleanupPolicy::getCriteria)
        .map(Map::keySet)
        .flatMap(Collection::stream)
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
        .entrySet()
        .stream()
        .sorted(Comparator.comparing(Map.Entry::getKey))
        .map(CleanupAnalytics::createCriteriaMap)
        .collect(Collectors.toList());
  }

  @CachedGauge(name = "nexus.analytics.cleanup_policies_criteria", absolute = true, timeout = 5,  timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, String>> criteriaList() {
    List<Map<String, String>> criteriaList = new ArrayList<>();
    final List<CleanupPolicy> policies = cleanupPolicyStorage.getAll();
    for (CleanupPolicy policy : policies) {
      // Works on a copy so the policy's own criteria map is left unchanged. replace only acts when
      // a "regex" key exists, so the pattern text is reported as "true" and a policy without regex
      // gets no such key.
      Map<String, String> criteria = Maps.newHashMap(policy.getCriteria());
      criteria.replace("regex", "true");
      // put overwrites any criterion that is also keyed "format", so the policy's format always
      // wins.
      criteria.put("format", policy.getFormat());
      criteriaList.add(criteria);
    }
    return criteriaList;
  }

  private static Map<String, Object> createCriteriaMap(final Map.Entry<String, Long> entry) {
    return ImmutableMap.of("type", entry.getKey(), "count", entry.getValue());
  }
}
