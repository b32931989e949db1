/*
 * Derives repository usage metrics for analytics and publishes them as absolute-named Dropwizard
 * gauges. Each gauge browses the repository manager afresh. It groups, filters or counts the
 * repositories, and asset and component totals come from the shared query service. Grouped results
 * become lists of small immutable maps keyed "format", "type" and "count". The cached gauges reuse
 * their value for five minutes, since they run store-wide counts.
 */
package com.telralix.analytics.internal.repository;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.service.CommonQueryDataService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.FormatFacet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.types.GroupType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component
@Lazy
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RepositoryAnalytics implements AnalyticsMarker
{

  private final RepositoryManager repositoryManager;

  private final CommonQueryDataService commonQueryDataService;

  @Autowired
  public RepositoryAnalytics(
      final RepositoryManager repositoryManager,
      final CommonQueryDataService commonQueryDataService) {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.commonQueryDataService = Objects.requireNonNull(commonQueryDataService);
  }

  /**
   * The cached gauge keeps the computed value for five minutes, so reads within that window skip
   * the component count query.
   */
  @CachedGauge(name = "nexus.analytics.component_total_count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public Long componentTotalCount() {
    Iterable<Repository> repositories = repositoryManager.browse();
    return countComponents(repositories);
  }

  @Gauge(name = "nexus.analytics.repository_type_counts", absolute = true)
  public List<Map<String, Object>> countByType() {
    // The two-element list from listKey serves as a composite key, because List equality compares
    // its elements. For example, two hosted repositories and one proxy repository of the same
    // format give counts of 2 and 1 under keys [format, hosted] and [format, proxy].
    final Map<List<String>, ?> countsByFormatAndType = Streams.stream(repositoryManager.browse()).collect(
        Collectors.groupingBy(this::listKey, Collectors.counting()));
    // Index 0 of the key is the format and index 1 is the type, matching the order that listKey
    // builds.
    return countsByFormatAndType.entrySet().stream()
        .map(e -> toFormatTypeCountMap(e.getKey().get(0), e.getKey().get(1), e.getValue()))
        .collect(Collectors.toList());
  }

  @CachedGauge(name = "nexus.analytics.repository_asset_count_by_format_type", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, Object>> assetCountByFormatAndType() {
    // Whole repositories are grouped here rather than counted, so each format and type group is
    // passed to the asset count query as one list.
    final Map<List<String>, List<Repository>> repositoriesByFormatAndType = Streams
        .stream(repositoryManager.browse())
        .collect(Collectors.groupingBy(this::listKey));

    return repositoriesByFormatAndType.entrySet().stream()
        .map(e -> toFormatTypeCountMap(e.getKey().get(0), e.getKey().get(1), countAssets(e.getValue())))
        .collect(Collectors.toList());
  }

  @CachedGauge(name = "nexus.analytics.repository_component_count_by_format_type", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, Object>> componentCountByFormatAndType() {
    final Map<List<String>, List<Repository>> repositoriesByFormatAndType = Streams
        .stream(repositoryManager.browse())
        .collect(Collectors.groupingBy(this::listKey));

    return repositoriesByFormatAndType.entrySet().stream()
        .map(e -> toFormatTypeCountMap(e.getKey().get(0), e.getKey().get(1), countComponents(e.getValue())))
        .collect(Collectors.toList());
  }

  @Gauge(name = "nexus.analytics.docker_v1_api_count", absolute = true)
  public Long dockerV1EnabledCount() {
    return Streams.stream(repositoryManager.browse())
        .filter(repo -> {
          // The docker attribute map is read for every repository. A repository counts only when
          // v1Enabled equals Boolean.TRUE, so a string value such as "true" does not match.
          NestedAttributesMap dockerAttributes = repo.getConfiguration()
              .attributes("docker");
          if (dockerAttributes.contains("v1Enabled") && Objects
              .equals(dockerAttributes.get("v1Enabled"), true)) {
            return true;
          }
          return false;
        })
        .count();
  }

  @Gauge(name = "nexus.analytics.group_write_configured_count", absolute = true)
  public long groupWriteConfiguredCount() {
    // Repositories of any type are counted here when their group attributes name an existing write
    // member. The per-format variant below also requires a group type.
    return Streams.stream(repositoryManager.browse())
        .filter(this::groupWriteMemberExists)
        .count();
  }

  @Gauge(name = "nexus.analytics.group_write_configured_per_format_count", absolute = true)
  public List<Map<String, Object>> groupWriteConfiguredPerFormatCount() {
    final Map<String, Long> collect = Streams.stream(repositoryManager.browse())
        .filter(repo -> repo.getType() instanceof GroupType)
        .filter(this::groupWriteMemberExists)
        .collect(Collectors.groupingBy(s -> s.getFormat().toString(), Collectors.counting()));

    return collect.entrySet().stream()
        .map(e -> toFormatCountMap(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  /**
   * Returns false when the groupWriteMember attribute is absent or names a repository the manager
   * does not know. The value is cast to String, so a non-string attribute throws
   * ClassCastException.
   */
  private boolean groupWriteMemberExists(Repository repo) {
    NestedAttributesMap groupAttributes = repo.getConfiguration().attributes("group");
    String groupWriteMember = (String) groupAttributes.get("groupWriteMember");
    if (groupWriteMember != null && repositoryManager.exists(groupWriteMember)) {
      return true;
    }
    return false;
  }

  /**
   * count is an Object because callers pass both Long counts from Collectors.counting() and boxed
   * primitive longs. ImmutableMap.of throws a NullPointerException if any value is null.
   */
  private Map<String, Object> toFormatTypeCountMap(
      String formatValue, String typeValue, Object count) {
    return ImmutableMap.of(
        "format", formatValue,
        "type", typeValue,
        "count", count);
  }

  private Map<String, Object> toFormatCountMap(
      String formatValue, Long count) {
    return ImmutableMap.of("format", formatValue, "count", count);
  }

  private long countAssets(final List<Repository> repositories) {
    return commonQueryDataService.getAssetCount(repositories);
  }

  private long countComponents(Iterable<Repository> repositories) {
    return commonQueryDataService.getComponentCount(repositories);
  }

  /**
   * Builds the grouping key [format, type]. When the format facet reports a sub-format, it is
   * appended to the format with no separator. For example, format "a" with sub-format "b" gives
   * "ab". Without the facet or sub-format, the plain format value is used.
   */
  private List<String> listKey(final Repository repository) {
    Optional<FormatFacet> formatFacet = repository.optionalFacet(FormatFacet.class);
    String format = repository.getFormat().getValue();
    if (formatFacet.isPresent() && formatFacet.get().getSubFormat() != null) {
      format = format + formatFacet.get().getSubFormat();
    }
    return Arrays.asList(format, repository.getType().getValue());
  }

}
