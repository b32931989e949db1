/*
 * Listens for asset deletion and component purge events. For repositories where audit is enabled,
 * it tells the remote server, through the repository's REST client, to remove each affected path.
 * Each path goes through getPath, which skips non-manifest docker assets and swaps docker
 * manifests for a stored public id when one exists. A failed request is retried with growing
 * pauses, and the error manager is reset before each attempt and given the exception after each
 * failure, so it reflects the latest outcome per repository. Retries pause the handling thread, so
 * one purge with many failing assets can take a long time.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.RepositoryAttributeStorage;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationUtils;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.RequestUtils;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentPurgedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Notifies the IQ server when assets are deleted or purged from a repository.
 */
@Component
@Scope(value = SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RemovedAssetSender
    extends ComponentSupport
    implements EventAware, EventAware.Asynchronous
{

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final RestClientProvider restClientProvider;

  private final IQErrorManager iqErrorManager;

  private final AssetAttributeStorage assetAttributeStorage;

  /**
   * Base pause before the first retry; each later pause is multiplied by delayMultiplier once
   * more.
   */
  private final int delaySendRequestSeconds;

  private final int delayMultiplier;

  /**
   * Number of retries after the first failed request, so there are up to numberOfAttempts + 1
   * requests per path; zero means no retry.
   */
  private final int numberOfAttempts;

  @Autowired
  public RemovedAssetSender(
      final RepositoryAttributeStorage repositoryAttributeStorage,
      final RestClientProvider restClientProvider,
      final IQErrorManager iqErrorManager,
      final AssetAttributeStorage assetAttributeStorage,
      @Value("${nexus.removedAssetSender.delaySendRequestSeconds:1}")
      final int delaySendRequestSeconds,
      @Value("${nexus.removedAssetSender.delayMultiplier:2}")
      final int delayMultiplier,
      @Value("${nexus.removedAssetSender.numberOfAttemptsToSendRequest:5}")
      final int numberOfAttempts)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.restClientProvider = checkNotNull(restClientProvider);
    this.iqErrorManager = checkNotNull(iqErrorManager);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.delaySendRequestSeconds = delaySendRequestSeconds;
    this.delayMultiplier = delayMultiplier;
    this.numberOfAttempts = numberOfAttempts;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onDeleteAsset(final AssetDeletedEvent assetDeletedEvent) {
    Optional<Repository> repositoryOpt = assetDeletedEvent.getRepository();
    if (repositoryOpt.isPresent()) {
      String repositoryName = repositoryOpt.get().getName();
      if (repositoryAttributeStorage.isAuditEnabled(repositoryName, true)) {
        String assetPath = getPath(repositoryOpt.get(), assetDeletedEvent.getAsset());
        // A null path means the asset is not reported at all, so nothing is sent or retried.
        if (assetPath == null) {
          return;
        }
        if (!executeRequest(repositoryName, assetPath)) {
          log.debug("numberOfAttemptsToSendRequest = {}", numberOfAttempts);
          log.debug("delaySendRequestSeconds = {}", delaySendRequestSeconds);
          log.debug("delayMultiplier = {}", delayMultiplier);
          // Same backoff as retryExecuteRequest, written inline: with the defaults 1, 2 and 5 the
          // pauses are 1, 2, 4, 8 and 16, and the loop stops at the first success.
          for (int i = 0; i < numberOfAttempts; i++) {
            int delay = delaySendRequestSeconds * (int) Math.pow(delayMultiplier, i);
            log.debug("delay  = {}", delay);
            RequestUtils.pause(delay);

            if (executeRequest(repositoryName, assetPath)) {
              break;
            }
          }
        }
      }
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onPurgeComponents(final ComponentPurgedEvent componentPurgedEvent) {
    log.debug("starting onPurgeComponents");

    Optional<Repository> repositoryOpt = componentPurgedEvent.getRepository();
    if (repositoryOpt.isEmpty()) {
      return;
    }

    String repositoryName = repositoryOpt.get().getName();
    if (!repositoryAttributeStorage.isAuditEnabled(repositoryName, true)) {
      return;
    }

    log.debug("deleting from repository = {}", repositoryName);
    processAssets(componentPurgedEvent, repositoryOpt, repositoryName);
  }

  private void processAssets(
      final ComponentPurgedEvent componentPurgedEvent,
      final Optional<Repository> repositoryOpt,
      final String repositoryName)
  {
    // Guards against a null event or a null asset list; an empty list simply sends nothing.
    if (!repositoryOpt.isPresent() || componentPurgedEvent == null || componentPurgedEvent.getAssets() == null) {
      return;
    }

    Repository repository = repositoryOpt.get();
    for (Asset asset : componentPurgedEvent.getAssets()) {
      String path = getPath(repository, asset);
      // Short-circuit order matters: a null path is skipped without a request, and a path whose
      // first request succeeds needs no retry; only a failed first attempt reaches the retry loop.
      if (path == null || executeRequest(repositoryName, path)) {
        continue;
      }
      retryExecuteRequest(repositoryName, path);
    }
  }

  private void retryExecuteRequest(final String repositoryName, final String path) {
    log.debug("numberOfAttemptsToSendRequest = {}", numberOfAttempts);
    log.debug("delaySendRequestSeconds = {}", delaySendRequestSeconds);
    log.debug("delayMultiplier = {}", delayMultiplier);
    for (int i = 0; i < numberOfAttempts; i++) {
      int delay = delaySendRequestSeconds * (int) Math.pow(delayMultiplier, i);
      log.debug("delay = {}", delay);
      RequestUtils.pause(delay);

      if (executeRequest(repositoryName, path)) {
        break;
      }
    }
  }

  @VisibleForTesting
  boolean executeRequest(final String repositoryName, final String assetPath) {
    try {
      // Clears any earlier error recorded for this repository before trying, so a success leaves
      // none behind; a failure below records the new one.
      iqErrorManager.reset(repositoryName);
      restClientProvider.getRepositoryClient(repositoryName).removeComponent(assetPath);
      return true;
    }
    catch (RuntimeException | IOException e) {
      // The full exception is attached only at debug level; otherwise only its message is logged.
      log.warn(
          String.format("Problem notifying IQ server of removed asset %s:%s: %s",
              repositoryName,
              assetPath,
              e.getMessage()),
          log.isDebugEnabled() ? e : null);
      iqErrorManager.addErrorMessage(repositoryName, e);
      return false;
    }
  }

  /**
   * Returns the value to send for this asset, or null when it should not be reported. Only the
   * format value "docker" is treated specially; every other format sends the asset path unchanged.
   */
  private String getPath(final Repository repository, final Asset asset) {
    if ("docker".equals(repository.getFormat().getValue())) {
      // For a manifest, the stored public id is sent when it is non-blank; defaultIfBlank falls
      // back to the asset path when the id is null, empty or whitespace only.
      if (DockerManifestEvaluationUtils.isDockerManifest(asset)) {
        // Get publicId; if not present, then fall back to sending the asset path
        return StringUtils.defaultIfBlank(assetAttributeStorage.getContainerImagePublicId(asset), asset.path());
      }
      // Docker assets other than manifests are not reported
      return null;
    }
    return asset.path();
  }
}
