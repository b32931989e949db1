/*
 * Keeps per-repository metrics in the "nexus" data store through a DAO, with most operations gated
 * by a feature check. initialize and update group repositories by format, split each format's
 * names into batches of at most 20, resolve each batch to numeric ids through the name-id cache,
 * and pass each batch to a DAO call. Any exception stops all remaining formats and batches and is
 * only logged. delete, get and list do nothing or return empty when the feature is unavailable.
 * The blob-size methods skip the feature check and guard only against an empty format.
 */
package com.telralix.nexus.repository.content.store.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.mybatis.ContinuationArrayList;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ContentStoreSupport;
import org.sonatype.nexus.repository.content.store.RepositoryNameIdMappingCache;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.RepositoryMetricsDTO;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
public class RepositoryMetricsStoreImpl
    extends ContentStoreSupport<RepositoryMetricsDAO>
    implements RepositoryMetricsStore
{
  private final RepositoryMetricsFeatureCheck featureCheck;

  private RepositoryManager repositoryManager;
  private RepositoryNameIdMappingCache repositoryNameIdMappingCache;

  /**
   * Read once in the constructor, so a later change in the feature check does not switch log
   * levels for this instance.
   */
  private final boolean isLoggingEnabled;

  /**
   * Upper bound on names per DAO call; for example, 45 maven repositories are processed as batches
   * of 20, 20 and 5.
   */
  private static final int MAX_REPOSITORIES_PER_UPDATE = 20;

  @Inject
  protected RepositoryMetricsStoreImpl(final DataSessionSupplier sessionSupplier, RepositoryManager repositoryManager,
      final RepositoryMetricsFeatureCheck featureCheck, RepositoryNameIdMappingCache repositoryNameIdMappingCache)
  {
    super(sessionSupplier, "nexus", RepositoryMetricsDAO.class);
    this.featureCheck = Preconditions.checkNotNull(featureCheck);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.isLoggingEnabled = featureCheck.isLoggingEnabled();
    this.repositoryNameIdMappingCache = Preconditions.checkNotNull(repositoryNameIdMappingCache);
  }

  /**
   * Asked on every call rather than cached, so each store operation reflects the feature check's
   * current answer.
   */
  protected boolean isAvailable() {
    return featureCheck.isRepositorySizeSupported();
  }

  /**
   * Groups repository names by format value, e.g. {a(maven), b(npm), c(maven)} becomes
   * {maven:[a,c], npm:[b]}. Order within a list follows the set's iteration order. The combiner
   * merges lists for the same format and only matters if the stream is split.
   */
  private Map<String, ArrayList<String>> buildFormatRepositoryMap(Set<Repository> repositories) {
    return repositories.stream().reduce(new HashMap<String, ArrayList<String>>(), (map, element) -> {
      map.computeIfAbsent(element.getFormat().getValue(), k -> new ArrayList<>()).add(element.getName());

      return map;
    }, (first, second) -> {
      second.forEach((key, value) -> first.merge(key, value, (list1, list2) -> {
        list1.addAll(list2);
        return list1;
      }));
      return first;
    });
  }

  @Override
  public void initialize()
  {
    long time = System.currentTimeMillis();
    log("Initialising Repository Metrics");

    if (isAvailable()) {
      try {
        // Takes a snapshot of every repository the manager currently reports.
        Set<Repository> allRepos = Sets.newHashSet(repositoryManager.browse());

        Map<String, ArrayList<String>> formatRepositoryMap = buildFormatRepositoryMap(allRepos);

        // One try block wraps the whole loop, so a failure in one batch also abandons every later
        // batch and format.
        formatRepositoryMap.forEach((format, repos) -> {
          // Will initialise in batches of 20
          Iterators.partition(repos.iterator(), MAX_REPOSITORIES_PER_UPDATE)
              .forEachRemaining(repositoryNames -> {
                long loopTime = System.currentTimeMillis();
                log("  Initialising Repository Metrics for {} {} repositories: {}",
                    repositoryNames.size(), format, String.join(", ", repositoryNames));

                // Only batches that map to at least one id reach the DAO; an empty map is skipped
                // in initializeRepos.
                Map<Integer, String> repositoryNameIds =
                    repositoryNameIdMappingCache.getRepositoryNameIds(repositoryNames, format);

                initializeRepos(format, repositoryNameIds);
                log("  Initialised after {}ms", System.currentTimeMillis() - loopTime);
              });
        });
      }
      catch (Exception ex) {
        log.error("Exception initializing Repository Metrics: {}", ex.getMessage(), ex);
      }
    }

    log("Initialised after {}ms", System.currentTimeMillis() - time);
  }

  @Transactional
  protected void initializeRepos(String format, Map<Integer, String> repositoryNames) {
    // Guards against null or empty id maps, which occur when no names in the batch resolve to ids.
    if(repositoryNames != null && !repositoryNames.isEmpty()){
      dao().initialize(format, repositoryNames);
    }
  }

  @Override
  public void update(Set<Repository> allRepos)
  {
    long time = System.currentTimeMillis();
    log("Updating Repository Metrics");

    if (isAvailable()) {
      try {
        // Unlike initialize, works only on the repositories the caller passes in; an empty set
        // produces no DAO calls.
        Map<String, ArrayList<String>> formatRepositoryMap = buildFormatRepositoryMap(allRepos);

        formatRepositoryMap.forEach((format, repos) -> {
          // Will update in batches of 20
          Iterators.partition(repos.iterator(), MAX_REPOSITORIES_PER_UPDATE)
              .forEachRemaining(repositoryNames -> {
                long loopTime = System.currentTimeMillis();
                log("  Updating Repository Metrics for {} {} repositories: {}",
                    repositoryNames.size(), format, String.join(", ", repositoryNames));

                Map<Integer, String> repositoryNameIds =
                    repositoryNameIdMappingCache.getRepositoryNameIds(repositoryNames, format);

                updateRepos(format, repositoryNameIds);
                log("  Updated after {}ms", System.currentTimeMillis() - loopTime);
              });
        });
      }
      catch (Exception ex) {
        log.error("Exception updating Repository Metrics: {}", ex.getMessage(), ex);
      }
    }

    log("Updated after {}ms", System.currentTimeMillis() - time);
  }

  @Transactional
  public void updateRepos(String format, Map<Integer, String> repositoryNames) {
    // Same guard as initializeRepos: the DAO update runs only for a non-empty id map.
    if(repositoryNames != null && !repositoryNames.isEmpty()) {
      dao().update(format, repositoryNames);
    }
  }

  @Override
  @Transactional
  public void delete(String repositoryName)
  {
    // Does nothing when the feature is unavailable or the name is null or empty.
    if (isAvailable() && repositoryName != null && !repositoryName.isEmpty()) {
      dao().delete(repositoryName);
    }
  }

  @Override
  @Transactional
  public Optional<RepositoryMetricsDTO> get(String repositoryName)
  {
    // The name is checked before the feature, so a blank name returns empty without consulting the
    // feature check.
    if (repositoryName == null || repositoryName.isEmpty()) {
      return Optional.empty();
    }

    // ofNullable turns a missing row into an empty result instead of a null.
    return isAvailable() ?
        Optional.ofNullable(dao().get(repositoryName)) :
        Optional.empty();
  }

  @Override
  @Transactional
  public List<RepositoryMetricsDTO> list()
  {
    // Returns an empty list rather than querying when the feature is unavailable.
    return isAvailable() ?
        dao().list() : Collections.emptyList();
  }

  /**
   * Logs at info when metrics logging is enabled, otherwise at debug, and only if debug is active.
   */
  private void log(String msg, Object... params) {
    if (isLoggingEnabled) {
      log.info(msg, params);
    }
    else if (log.isDebugEnabled()) {
      log.debug(msg, params);
    }
  }

  @Override
  @Transactional
  public boolean hasAssetsMissingBlobSize(String format)
  {
    // A null or empty format reports no missing sizes without a query.
    if (format == null || format.isEmpty()) {
      return false;
    }

    return dao().hasAssetsMissingBlobSize(format);
  }

  @Override
  @Transactional
  public Continuation<AssetData> browseAssetsMissingBlobSize(String format, int limit, String continuationToken)
  {
    if (format == null || format.isEmpty()) {
      // Returns an empty page for a null or empty format, so callers paging with the token see no
      // results.
      return new ContinuationArrayList<>();
    }

    return dao().browseAssetsMissingBlobSize(format, limit, continuationToken);
  }

  @Override
  @Transactional
  public void updateAssetBlobSize(String format, AssetData assetData)
  {
    // Silently ignores a null asset or a blank format, so no update is attempted.
    if (format == null || format.isEmpty() || assetData == null) {
      return;
    }

    dao().updateAssetBlobSize(format, assetData);
  }
}
