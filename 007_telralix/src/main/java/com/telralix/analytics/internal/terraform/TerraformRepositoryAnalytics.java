/*
 * Publishes usage metrics for repositories whose format value is exactly terraform: a count per
 * repository type, plus component and asset totals across all of them. Each gauge browses every
 * repository through the repository manager and filters with the same format check. The totals are
 * delegated to the shared query service and cached for five minutes. The per-type count is
 * recomputed on every read.
 */
package com.telralix.analytics.internal.terraform;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.service.CommonQueryDataService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class TerraformRepositoryAnalytics
    implements AnalyticsMarker
{
  private static final String TERRAFORM_FORMAT = "terraform";

  private static final String NEXUS_ANALYTICS_PREFIX = "nexus.analytics.terraform.";

  private final RepositoryManager repositoryManager;

  private final CommonQueryDataService commonQueryDataService;

  @Autowired
  public TerraformRepositoryAnalytics(
      final RepositoryManager repositoryManager,
      final CommonQueryDataService commonQueryDataService)
  {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.commonQueryDataService = Objects.requireNonNull(commonQueryDataService);
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "repository.count.by.type", absolute = true)
  public List<Map<String, Object>> getTerraformRepositoryCountByType() {
    // Groups by the type value string. For example, two terraform repositories of one type and one
    // of another give a map with counts 2 and 1, and no terraform repositories give an empty map.
    Map<String, Long> repositoryCountByType = Streams.stream(repositoryManager.browse())
        .filter(this::isTerraformRepository)
        .collect(Collectors.groupingBy(repository -> repository.getType().getValue(), Collectors.counting()));

    // Each entry becomes an immutable map with the keys type and count; list order follows the
    // grouping map's iteration and is not sorted.
    return repositoryCountByType.entrySet().stream().map(entry -> {
      Map<String, Object> attributeMap = ImmutableMap.of(
          "type", entry.getKey(),
          "count", entry.getValue());
      return attributeMap;
    }).collect(Collectors.toList());
  }

  @CachedGauge(name = NEXUS_ANALYTICS_PREFIX + "components.total.count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public long getTerraformComponentCount() {
    // The filtered list is passed whole to the query service, which counts the components held in
    // just those repositories.
    List<Repository> terraformRepositories = Streams.stream(repositoryManager.browse())
        .filter(this::isTerraformRepository)
        .collect(Collectors.toList());
    return commonQueryDataService.getComponentCount(terraformRepositories);
  }

  @CachedGauge(name = NEXUS_ANALYTICS_PREFIX + "assets.total.count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public long getTerraformAssetCount() {
    List<Repository> terraformRepositories = Streams.stream(repositoryManager.browse())
        .filter(this::isTerraformRepository)
        .collect(Collectors.toList());
    return commonQueryDataService.getAssetCount(terraformRepositories);
  }

  private boolean isTerraformRepository(final Repository repository) {
    // Exact, case-sensitive match on the format value; a repository reporting Terraform in another
    // letter case would not be counted.
    return TERRAFORM_FORMAT.equals(repository.getFormat().getValue());
  }
}
