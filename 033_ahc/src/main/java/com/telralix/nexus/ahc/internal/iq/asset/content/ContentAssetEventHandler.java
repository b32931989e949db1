/*
 * Listens for asset created and uploaded events and decides, for an asset that belongs to a
 * component and is not a hash file, whether to schedule a scan of that component version. The
 * component's scan settings are looked up in the store by repository id, namespace and name. The
 * version must not be at or below the one last evaluated and, in a maven2 repository, must not be
 * older than the latest version in the artifact's metadata. The version's asset paths are then
 * tested against the scan's trigger regexes before the base class is asked to schedule it.
 */
package com.telralix.nexus.ahc.internal.iq.asset.content;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;
import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanScheduleStore;
import com.telralix.nexus.ahc.componentapplicationscan.datastore.ComponentApplicationScanStore;
import com.telralix.nexus.ahc.internal.AssetEventHandler;
import com.telralix.nexus.ahc.internal.iq.component.RepositoryApplicationScanSchedulerManager;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.event.asset.AssetCreatedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetUploadedEvent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Schedules a scan of a component version stored in a repository when the component's scan is set for the
 * repository, the version is newer than the one last evaluated (and, in a Maven repository, is the latest of the
 * artifact's metadata), and each trigger of the scan matches one of the version's assets.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.app.scan.enabled")
public class ContentAssetEventHandler
    extends AssetEventHandler
{
  private final ComponentApplicationScanStore scanStore;

  @Inject
  public ContentAssetEventHandler(
      final ComponentApplicationScanScheduleStore componentApplicationScanScheduleStore,
      final RepositoryApplicationScanSchedulerManager repositoryApplicationScanSchedulerManager,
      final ComponentApplicationScanStore scanStore)
  {
    super(componentApplicationScanScheduleStore, repositoryApplicationScanSchedulerManager);
    this.scanStore = checkNotNull(scanStore);
  }

  @Subscribe
  public void on(final AssetCreatedEvent event) {
    // Events that carry no repository are ignored.
    event.getRepository().ifPresent(repository -> handle(repository, event.getAsset()));
  }

  @Subscribe
  public void on(final AssetUploadedEvent event) {
    event.getRepository().ifPresent(repository -> handle(repository, event.getAsset()));
  }

  private void handle(final Repository repository, final Asset asset) {
    Component component = asset.component().orElse(null);
    // Hash file assets and assets not attached to a component never lead to a scan.
    if (isHashFile(asset.path()) || component == null) {
      return;
    }
    Optional<ComponentApplicationScan> found = scanStore.find(repository.getConfiguration().getRepositoryId(),
        component.namespace(), component.name());
    // No scan set for this component means there is nothing to schedule.
    if (found.isEmpty()) {
      return;
    }
    ComponentApplicationScan scan = found.get();
    String version = component.version();
    // Only a true answer skips the version, so a null comparison result lets this check pass.
    if (Boolean.TRUE.equals(isVersionLessThanOrEqualTo(version, scan.getComponentLastEvaluatedVersion()))
        || !isLatestMavenVersion(repository, component)) {
      return;
    }
    // Only the assets of this component version are listed; stored paths start with '/', which is
    // cut, so /org/foo/1.0/foo-1.0.jar is matched by the regexes as org/foo/1.0/foo-1.0.jar.
    List<String> assets = repository.facet(ContentFacet.class).components().with(component).assets().stream()
        .map(componentAsset -> componentAsset.path().substring(1)).toList();
    // A scan with no trigger regexes is given an empty list rather than null.
    if (doesEachRegexMatchAUniqueAsset(scan.getScanTriggerRegexes() == null ? List.of() : scan.getScanTriggerRegexes(),
        assets)) {
      maybeSaveComponentApplicationScanSchedule(repository, component.namespace(), component.name(), version);
    }
  }

  /**
   * Outside a Maven repository, or without metadata for the artifact, any version is taken as the latest.
   */
  private boolean isLatestMavenVersion(final Repository repository, final Component component) {
    // Formats other than maven2 have no metadata to consult.
    if (!"maven2".equals(repository.getFormat().getValue())) {
      return true;
    }
    // The Maven layout turns namespace org.example and name lib into /org/example/lib/ followed by
    // the metadata file name.
    String path = "/" + component.namespace().replace('.', '/') + "/" + component.name() + "/" + METADATA_FILENAME;
    Optional<FluentAsset> metadataAsset = repository.facet(ContentFacet.class).assets().path(path).find();
    try {
      Metadata metadata = metadataAsset.isPresent() ? readMetadata(metadataAsset.get().download().openInputStream())
          : null;
      String latest = getLatestMetadataVersion(metadata);
      // Missing metadata or no latest version in it counts as latest; otherwise the component is
      // latest only when the metadata's latest is at or below its version, and a null comparison
      // counts as not latest.
      return latest == null || Boolean.TRUE.equals(isVersionLessThanOrEqualTo(latest, component.version()));
    }
    catch (IOException e) {
      log.debug("Could not read the metadata {} of repository {}", path, repository.getName(), e);
      // Metadata that cannot be read does not hold the scan back.
      return true;
    }
  }
}
