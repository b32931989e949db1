/*
 * Publishes a cached gauge of repository sizes grouped by format and type, for analytics
 * collection. repositorySizes browses every repository, groups them by the key from listKey, and
 * turns each group into a map of format, type and a list of per-repository sizes. Sizes come from
 * the metrics service by repository name and are keyed by repository id. When the feature check
 * reports size unsupported, nothing is browsed and an empty list is returned.
 */
package com.telralix.nexus.analytics.internal.repository;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.repository.content.store.metrics.RepositoryMetricsFeatureCheck;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.FormatFacet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsDTO;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Analytics on repository size categorised by repository's format and type.
 */
@Lazy
@Component
@ConditionalOnProperty(name = "nexus.repository.size",
                       havingValue = "true",
                       matchIfMissing = true)
public class RepositorySizeAnalytics
    implements AnalyticsMarker
{
  private final RepositoryManager repositoryManager;

  private final RepositoryMetricsFeatureCheck featureCheck;

  private final RepositoryMetricsService repositoryMetricsService;

  /**
   * requireNonNull makes construction fail at once if any dependency is missing, rather than at
   * the first gauge read.
   */
  @Inject
  public RepositorySizeAnalytics(
      final RepositoryManager repositoryManager,
      final RepositoryMetricsFeatureCheck featureCheck,
      final RepositoryMetricsService repositoryMetricsService)
  {
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
    this.featureCheck = Objects.requireNonNull(featureCheck);
    this.repositoryMetricsService = Objects.requireNonNull(repositoryMetricsService);
  }

  /**
   * Values are cached for five minutes, so reads within that window reuse the last result instead
   * of browsing again; absolute keeps the gauge name unprefixed by the class name.
   */
  @CachedGauge(name = "nexus.analytics.repository_sizes",
               absolute = true,
               timeout = 5,
               timeoutUnit = TimeUnit.MINUTES)
  public List<Map<String, Object>> repositorySizes() {
    if (!featureCheck.isRepositorySizeSupported()) {
      return Collections.emptyList();
    }

    // The key is a two-element list compared by contents, so a maven2 hosted repository and a
    // maven2 proxy fall into two separate groups.
    Map<List<String>, List<Repository>> repositoriesByFormatAndType = Streams.stream(repositoryManager.browse())
        .collect(Collectors.groupingBy(this::listKey));

    // Index 0 is the format and index 1 the type, matching the order listKey builds.
    return repositoriesByFormatAndType.entrySet().stream()
        .map(entry -> toFormatTypeSizeMap(entry.getKey().get(0), entry.getKey().get(1), getSizes(entry.getValue())))
        .collect(Collectors.toList());
  }

  private Map<String, Object> toFormatTypeSizeMap(final String formatValue, final String typeValue, final List<Map<String, Long>> sizes) {
    return ImmutableMap.of("format", formatValue, "type", typeValue, "sizes", sizes);
  }

  /**
   * Each repository becomes its own one-entry map of id to size, and that size may be null.
   */
  private List<Map<String, Long>> getSizes(final List<Repository> repositories) {
    return repositories.stream()
        .map(r -> Collections.singletonMap(getRepoId(r), getRepoSize(r)))
        .collect(Collectors.toList());
  }

  private String getRepoId(final Repository repository) {
    return repository.getConfiguration().getRepositoryId().getValue();
  }

  /**
   * Yields null when the service has no metrics for the repository's name.
   */
  private Long getRepoSize(final Repository repository) {
    return repositoryMetricsService.get(repository.getName())
        .map(RepositoryMetricsDTO::getSize)
        .orElse(null);
  }

  private List<String> listKey(final Repository repository) {
    Optional<FormatFacet> formatFacet = repository.optionalFacet(FormatFacet.class);
    String format = repository.getFormat().getValue();
    // The sub-format is appended with no separator: format "foo" with sub-format "bar" groups as
    // "foobar".
    if (formatFacet.isPresent() && formatFacet.get().getSubFormat() != null) {
      format += formatFacet.get().getSubFormat();
    }
    return Arrays.asList(format, repository.getType().getValue());
  }
}
