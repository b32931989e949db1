/*
 * Publishes gauges about Swift-format repositories: counts overall, by type, by customer name
 * prefix and hosted only, plus total components and assets. Every gauge browses the repository
 * manager afresh and keeps only repositories whose format value is exactly "swift". The component
 * and asset gauges hand that filtered list to the shared query service, which sums counts over the
 * repositories' content facets. Those two are cached gauges, so their costlier counts are reused
 * for five minutes, while the plain gauges are evaluated on each read. The absolute flag keeps
 * each name as written under the shared prefix instead of adding the class name.
 */
package com.telralix.analytics.internal.swift;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.service.CommonQueryDataService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.util.Objects.requireNonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Lazy
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SwiftRepositoryAnalytics implements AnalyticsMarker {

  private static final String SWIFT_FORMAT = "swift";

  private static final String NEXUS_ANALYTICS_PREFIX = "nexus.analytics.swift.";

  private final RepositoryManager repositoryManager;

  private final CommonQueryDataService commonQueryDataService;

  @Autowired
  public SwiftRepositoryAnalytics(final RepositoryManager repositoryManager,
                                 final CommonQueryDataService commonQueryDataService) {
    this.repositoryManager = requireNonNull(repositoryManager);
    this.commonQueryDataService = requireNonNull(commonQueryDataService);
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "repository.total.count", absolute = true)
  public long getSwiftRepositoryCount() {
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
      .count();
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "repository.count.by.type", absolute = true)
  public List<Map<String, Object>> getSwiftRepositoryCountByType() {
    // Groups by the type value, then turns each group into an immutable {type, count} map. For
    // example, two hosted repositories and one of another type give two entries with counts 2 and
    // 1. The list follows the hash map's iteration order and is not sorted.
    Map<String, Long> countsByType = Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .collect(Collectors.groupingBy(
            repo -> repo.getType().getValue(),
            Collectors.counting()
        ));

    return countsByType.entrySet().stream()
        .map(entry -> ImmutableMap.<String, Object>of(
            "type", entry.getKey(),
            "count", entry.getValue()
        ))
        .collect(Collectors.toList());
  }

  @CachedGauge(name = NEXUS_ANALYTICS_PREFIX + "components.total.count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public long getSwiftComponentCount() {
    // The matches are collected into a list because the query service takes an Iterable. A system
    // without Swift repositories passes an empty list, which the datastore implementation shown
    // sums to 0.
    List<Repository> swiftRepos = Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .collect(Collectors.toList());

    return commonQueryDataService.getComponentCount(swiftRepos);
  }

  @CachedGauge(name = NEXUS_ANALYTICS_PREFIX + "assets.total.count", absolute = true, timeout = 5, timeoutUnit = TimeUnit.MINUTES)
  public long getSwiftAssetCount() {
    // Uses the same filter as the component gauge but counts assets; the two cached values expire
    // independently.
    List<Repository> swiftRepos = Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .collect(Collectors.toList());

    return commonQueryDataService.getAssetCount(swiftRepos);
  }


  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "repository.count.by.customer", absolute = true)
  public Map<String, Long> getSwiftRepositoryCountByCustomer() {
    // Keys are the customer prefixes from extractCustomerFromRepository and values are how many
    // Swift repositories share each prefix. With no Swift repositories the map is empty.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .collect(Collectors.groupingBy(
            this::extractCustomerFromRepository,
            Collectors.counting()
        ));
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "hosted.repository.total.count", absolute = true)
  public long getSwiftHostedRepositoryCount() {
    // Hosted is matched on the exact type value "hosted", so this is always at most the total
    // Swift repository count.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .filter(this::isHostedRepository)
        .count();
  }

  @Gauge(name = NEXUS_ANALYTICS_PREFIX + "hosted.repository.count.by.customer", absolute = true)
  public Map<String, Long> getSwiftHostedRepositoryCountByCustomer() {
    // The same grouping as the per-customer gauge, restricted to hosted repositories. A customer
    // with only non-hosted repositories has no key here rather than a zero.
    return Streams.stream(repositoryManager.browse())
        .filter(this::isSwiftRepository)
        .filter(this::isHostedRepository)
        .collect(Collectors.groupingBy(
            this::extractCustomerFromRepository,
            Collectors.counting()
        ));
  }

  private boolean isSwiftRepository(Repository repository) {
    // The constant is the receiver, so a null format value compares as false. The match is
    // case-sensitive.
    return SWIFT_FORMAT.equals(repository.getFormat().getValue());
  }

  private boolean isHostedRepository(Repository repository) {
    return "hosted".equals(repository.getType().getValue());
  }

  // The customer is the part of the repository name before the first hyphen, or the whole name
  private String extractCustomerFromRepository(Repository repository) {
    String name = repository.getName();
    int hyphenIndex = name.indexOf('-');
    // Index 0 is excluded, so a name starting with a hyphen such as "-x" is kept whole.
    // "acme-swift" gives "acme", and "acmeswift" stays "acmeswift".
    return hyphenIndex > 0 ? name.substring(0, hyphenIndex) : name;
  }
}
