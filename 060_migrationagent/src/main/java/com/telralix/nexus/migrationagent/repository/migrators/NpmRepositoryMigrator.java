/*
 * Maps each non-hidden npm file to a component and an asset. The package scope and name are parsed
 * from the storage path, and the package's metadata is read from the metadata store. The version
 * whose tarball filename equals the file's name supplies the component version, and the whole raw
 * metadata document is copied into the asset's npm attributes. When no package or no matching
 * version is found, a warning is logged and the change is left without component or asset.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.bolyuba.nexus.plugin.npm.NpmRepository;
import com.bolyuba.nexus.plugin.npm.service.PackageRoot;
import com.bolyuba.nexus.plugin.npm.service.PackageVersion;
import com.bolyuba.nexus.plugin.npm.service.internal.MetadataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.migrationagent.repository.AssetDetail;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.ComponentDetail;
import com.telralix.nexus.migrationagent.repository.StorageItemFilter;
import com.telralix.nexus.migrationagent.repository.WalkingRepositoryMigrator;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.Nullable;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.uid.IsHiddenAttribute;

/**
 * {@link RepositoryMigratorSupport} for NPM repositories.
 */
@Named("npm")
public class NpmRepositoryMigrator
    extends WalkingRepositoryMigrator
{
  private final MetadataStore metadataStore;

  @Inject
  public NpmRepositoryMigrator(final MetadataStore metadataStore) {
    this.metadataStore = Preconditions.checkNotNull(metadataStore);
  }

  @Override
  protected void extract(final ChangeDetail change, final StorageFileItem file) throws Exception {

    final NpmPackageId npmPackageId = getPackageId(file);
    // Assumes the migrator works on an npm repository; any other repository type fails this cast.
    final PackageRoot packageRoot = metadataStore.getPackageByName((NpmRepository) getRepository(), npmPackageId.id);
    if (packageRoot == null) {
      log
          .warn("No package metadata found for package {}, path {}, skipping", npmPackageId.id, file.getPath());
      return;
    }

    // Null here covers any file, such as a non-tarball, whose name matches no version's tarball.
    final PackageVersion packageVersion = findPackageVersion(packageRoot, file);
    if (packageVersion == null) {
      log.warn("Path {} in package {} does not match a known version, skipping", file.getPath(), npmPackageId.id);
      return;
    }
    final String version = packageVersion.getVersion();

    final ComponentDetail componentDetail = new ComponentDetail();
    componentDetail.setGroup(npmPackageId.scope);
    componentDetail.setName(npmPackageId.name);
    componentDetail.setVersion(version);

    final AssetDetail assetDetail = new AssetDetail();
    // Drops the first character, the leading slash, so '/lodash/-/lodash-4.0.0.tgz' becomes
    // 'lodash/-/lodash-4.0.0.tgz'.
    assetDetail.setName(file.getPath().substring(1));
    extractAsset(assetDetail, file);

    final Map<String, Object> raw = packageRoot.getRaw();
    // Copies the entire package document, every version included, not only the matched version's
    // entry.
    assetDetail.attributes("npm").backing().putAll(raw);

    change.setComponent(componentDetail);
    change.setAsset(assetDetail);
  }

  @Nullable
  private PackageVersion findPackageVersion(final PackageRoot packageRoot, final StorageFileItem file) {
    final String filename = file.getName();

    for (PackageVersion pv : packageRoot.getVersions().values()) {
      if (pv.getDistTarballFilename().equals(filename)) {
        return pv;
      }
    }
    return null;
  }

  static class NpmPackageId
  {
    @Nullable
    public final String scope;

    public final String name;

    public final String id;

    private NpmPackageId(final String scope, final String name) {
      this.scope = scope;
      this.name = name;
      if (scope != null) {
        this.id = "@" + scope + "/" + name;
      }
      else {
        this.id = name;
      }
    }
  }

  @VisibleForTesting
  NpmPackageId getPackageId(final StorageFileItem file) {
    String path = file.getPath();
    // Paths start with '/', so split[0] is empty and the package segment is split[1]. For example,
    // '/@types/node/-/node-1.0.0.tgz' gives scope 'types' and name 'node', while
    // '/lodash/-/lodash-4.0.0.tgz' gives name 'lodash'.
    String[] split = path.split("/");
    // Rejects with IllegalArgumentException any path with no segment after the leading slash, and
    // likewise a scoped path with no name segment after the scope.
    Preconditions.checkArgument(split.length > 1, "NPM item path %s has too few path segments", file.getPath());
    if (split[1].startsWith("@")) {
      Preconditions.checkArgument(split.length > 2, "NPM item path with scope %s has too few path segments",
          file.getPath());
      return new NpmPackageId(split[1].substring(1), split[2]);
    }
    return new NpmPackageId(null, split[1]);
  }

  @Override
  protected StorageItemFilter createItemFilter() {
    return new StorageItemFilter() {
      @Override
      public boolean accept(final StorageItem item) {
        // Every non-hidden item passes, whatever its path.
        return !item.getRepositoryItemUid().getBooleanAttributeValue(IsHiddenAttribute.class);
      }
    };
  }
}
