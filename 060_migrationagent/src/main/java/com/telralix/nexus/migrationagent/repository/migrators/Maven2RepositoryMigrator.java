/*
 * Turns each Maven 2 storage file into a change record. The injected GAV calculator parses the
 * file path into coordinates, and these fill both a component detail and the asset's maven2
 * attributes. Before extraction, the item filter drops items flagged group-local-only and
 * archetype catalogs. A path that yields no coordinates still produces an asset, classed as
 * repository metadata or other, but no component.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.google.common.base.Preconditions;
import com.telralix.nexus.migrationagent.repository.AssetDetail;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.ComponentDetail;
import com.telralix.nexus.migrationagent.repository.StorageItemFilter;
import com.telralix.nexus.migrationagent.repository.WalkingRepositoryMigrator;
import com.telralix.nexus.migrationagent.util.NestedAttributesMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.uid.IsGroupLocalOnlyAttribute;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;

/**
 * {@link RepositoryMigratorSupport} for Maven2 repositories.
 */
@Named("maven2")
public class Maven2RepositoryMigrator
    extends WalkingRepositoryMigrator
{
  /**
   * Serves both as the qualifier for the injected calculator and as the attribute namespace on
   * components and assets.
   */
  private static final String MAVEN2 = "maven2";

  private static final String ASSET_KIND = "asset_kind";

  private static final String GROUP_ID = "groupId";

  private static final String ARTIFACT_ID = "artifactId";

  private static final String VERSION = "version";

  private static final String BASE_VERSION = "baseVersion";

  private static final String CLASSIFIER = "classifier";

  private static final String EXTENSION = "extension";

  private final GavCalculator gavCalculator;

  @Inject
  public Maven2RepositoryMigrator(@Named(MAVEN2) final GavCalculator gavCalculator) {
    this.gavCalculator = Preconditions.checkNotNull(gavCalculator);
  }

  @Override
  protected StorageItemFilter createItemFilter() {
    return new StorageItemFilter() {
      @Override
      public boolean accept(final StorageItem item) {
        if (item.getRepositoryItemUid().getBooleanAttributeValue(IsGroupLocalOnlyAttribute.class)) {
          return false;
        }
        // Only the path suffix is compared, so a catalog at any depth is skipped.
        if (item.getRepositoryItemUid().getPath().endsWith("archetype-catalog.xml")) {
          // archetype catalogs are skipped
          return false;
        }
        return true;
      }
    };
  }

  @Override
  protected void extract(final ChangeDetail change, final StorageFileItem file) throws Exception {
    // Null means the path is not a recognized artifact. The component step and the asset-kind
    // branches below both depend on this result.
    final Gav gav = gavCalculator.pathToGav(file.getPath());
    if (gav != null) {
      final ComponentDetail componentDetail = new ComponentDetail();
      componentDetail.setGroup(gav.getGroupId());
      componentDetail.setName(gav.getArtifactId());
      componentDetail.setVersion(gav.getVersion());
      // The component carries only the base version as a maven2 attribute; the full coordinate set
      // goes on the asset below.
      componentDetail.attributes(MAVEN2).set(BASE_VERSION, gav.getBaseVersion());
      change.setComponent(componentDetail);
    }
    final AssetDetail assetDetail = new AssetDetail();
    // The asset is named by the stored path, unchanged.
    assetDetail.setName(file.getPath());
    extractAsset(assetDetail, file);

    final NestedAttributesMap attr = assetDetail.attributes(MAVEN2);
    if (gav != null) {
      attr.set(GROUP_ID, gav.getGroupId());
      attr.set(ARTIFACT_ID, gav.getArtifactId());
      attr.set(VERSION, gav.getVersion());
      attr.set(BASE_VERSION, gav.getBaseVersion());
      attr.set(CLASSIFIER, gav.getClassifier());
      attr.set(EXTENSION, gav.getExtension());
      // Any path the calculator flags as a hash or a signature shares its artifact's coordinates
      // but is marked ARTIFACT_SUBORDINATE; all other recognized paths are ARTIFACT.
      attr.set(ASSET_KIND, gav.isHash() || gav.isSignature() ? "ARTIFACT_SUBORDINATE" : "ARTIFACT");
    }
    else if (M2ArtifactRecognizer.isMetadata(file.getPath())) {
      attr.set(ASSET_KIND, "REPOSITORY_METADATA");
    }
    else {
      attr.set(ASSET_KIND, "OTHER");
    }
    change.setAsset(assetDetail);
  }
}
