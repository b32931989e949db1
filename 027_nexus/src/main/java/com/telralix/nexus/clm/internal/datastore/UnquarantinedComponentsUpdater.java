/*
 * Releases quarantined assets once the remote server reports them unquarantined, at most once per
 * configurable period (default 60 seconds). For a whole repository it asks for the paths
 * unquarantined since the last recorded update, marks matching assets ALLOW and then stores the
 * new update time. For a single Docker manifest it asks whether the asset's container image is
 * still quarantined and stores ALLOW or DENY. In both paths a missing timestamp means quarantine
 * is off and nothing is requested.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationUtils;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Requests unquarantined components since the last update task and
 * performs the necessary updates.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class UnquarantinedComponentsUpdater
    extends ComponentSupport
{
  @VisibleForTesting
  static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);

  private final RestClientProvider restClientProvider;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final AssetAttributeStorage assetAttributeStorage;

  /**
   * Minimum gap in milliseconds between server requests for the same repository or asset.
   */
  private final long unquarantineUpdateMillis;

  @Autowired
  public UnquarantinedComponentsUpdater(final RestClientProvider restClientProvider,
                                        final RepositoryAttributeStorage repositoryAttributeStorage,
                                        final AssetAttributeStorage assetAttributeStorage,
                                        @Value("${nexus.firewall.unquarantineUpdatePeriod:60s}")
                                        final Time unquarantineUpdatePeriod)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.unquarantineUpdateMillis = unquarantineUpdatePeriod.toMillis();
  }

  public void requestAndUpdateUnquarantinedComponents(final Repository repository) throws IOException {
    Long lastUpdateTimestamp = repositoryAttributeStorage.getQuarantineLastUpdateTimestamp(repository.getName());
    // Captured once and used both as the new last-update time and as the status time of released
    // assets.
    long timestamp = System.currentTimeMillis();
    if (lastUpdateTimestamp == null) {
      // No quarantine entry means quarantine is not enabled
      log.debug("Skipped request for latest unquarantined assets: quarantine is not enabled");
      return;
    }
    // Example: with the 60s default, a last update 45000 ms ago is skipped and one 61000 ms ago
    // proceeds.
    if (timestamp - lastUpdateTimestamp < unquarantineUpdateMillis) {
      log.debug("Skipped request for latest unquarantined assets: {}ms since last update", timestamp - lastUpdateTimestamp);
      return;
    }

    RestClient.Repository repositoryClient = restClientProvider.getRepositoryClient(repository.getName());

    Set<String> pathnames;
    // The query starts one hour before the last update, so part of the previous window is fetched
    // again; assets already at ALLOW are left untouched below.
    try {
      // Offset the time back by 1 hour
      pathnames = repositoryClient.getUnquarantinedComponents(lastUpdateTimestamp - ONE_HOUR).pathnames;
    }
    catch (UnsupportedOperationException e) {
      // Returns without storing a new update time, so the next call asks again once the period has
      // passed.
      log.debug("IQ Server doesn't support unquarantine request: {}", e.getMessage());
      return;
    }

    for (String path : pathnames) {
      // Asset lookup uses a leading slash; e.g. "lib/a.jar" becomes "/lib/a.jar" while
      // "/lib/a.jar" is kept as is.
      path = StringUtils.prependIfMissing(path, "/");

      Optional<FluentAsset> assetOpt = repository.facet(ContentFacet.class).assets().path(path).find();
      if (!assetOpt.isPresent()) {
        // A path with no asset in this repository is logged and skipped without stopping the
        // remaining releases.
        log.warn("Could not unquarantine stale asset {}:{}", repository.getName(), path);
        continue;
      }

      FluentAsset asset = assetOpt.get();
      QuarantineStatus quarantineStatus = assetAttributeStorage.getQuarantineStatus(asset);

      // Only assets whose stored status is not already ALLOW are rewritten and logged.
      if (quarantineStatus != QuarantineStatus.ALLOW) {
        log.info("Released quarantined asset {}:{}", repository.getName(), path);
        assetAttributeStorage.setQuarantineStatus(repository, asset, QuarantineStatus.ALLOW, timestamp);
      }
    }

    // Reached only after every path was handled; an exception earlier leaves the old timestamp, so
    // the next run requests the same window again.
    repositoryAttributeStorage.setQuarantineLastUpdateTimestamp(repository.getName(), timestamp);
  }

  public void requestAndUpdateUnquarantinedDockerComponent(Repository repository, Asset asset) throws IOException {
    // Only Docker manifests in a docker repository are checked; any other asset returns without
    // effect.
    if (repository.getFormat().getValue().equals("docker") &&
            DockerManifestEvaluationUtils.isDockerManifest(asset)) {
      // The asset's audit timestamp stands in as its last update time, so a recent evaluation also
      // postpones this check.
      Long lastUpdateTimestamp = assetAttributeStorage.getAuditTimestamp(asset);
      long timestamp = System.currentTimeMillis();
      if (lastUpdateTimestamp == null) {
        // No quarantine entry means quarantine is not enabled
        log.debug("Skipped request for latest quarantined status: quarantine is not enabled");
        return;
      }
      // Example: with a 60000 ms period, an asset audited 20000 ms ago is skipped.
      long elapsedTimeSinceEvaluation = timestamp - lastUpdateTimestamp;
      if (elapsedTimeSinceEvaluation < unquarantineUpdateMillis) {
        log.debug("Skipped request for latest quarantined status: {}ms since last update", elapsedTimeSinceEvaluation);
        return;
      }

      String containerImagePublicId = assetAttributeStorage.getContainerImagePublicId(asset);
      // Without an image ID the server cannot be asked, so the stored status stays as it is.
      if (StringUtils.isBlank(containerImagePublicId)) {
        log.warn("No container image public ID found for asset {}:{}", repository.getName(), asset.path());
        return;
      }

      RestClient.Repository repositoryClient = restClientProvider.getRepositoryClient(repository.getName());
      // The answer is written either way, so a still-quarantined image is stored as DENY with the
      // current time.
      boolean isQuarantined = repositoryClient.isContainerImageQuarantined(containerImagePublicId);
      if (!isQuarantined) {
        assetAttributeStorage.setQuarantineStatus(repository, asset, QuarantineStatus.ALLOW, timestamp);
        log.info("Released quarantined asset {}:{}", repository.getName(), asset.path());
      }
      else {
        assetAttributeStorage.setQuarantineStatus(repository, asset, QuarantineStatus.DENY, timestamp);
      }
    }
  }
}
