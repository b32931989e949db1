/*
 * Migrates NuGet repositories by passing only nupkg items and resolving each to a package id and
 * version through the OData gallery. The gallery's entry for that package is then copied into the
 * asset's nuget attributes. If the gallery does not yet know a package, its metadata is read from
 * the file and put into the gallery before a second lookup. The gallery is therefore both read and
 * written during extraction.
 */
package com.telralix.nexus.migrationagent.repository.migrators;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.telralix.nexus.migrationagent.repository.AssetDetail;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.ComponentDetail;
import com.telralix.nexus.migrationagent.repository.StorageItemFilter;
import com.telralix.nexus.migrationagent.repository.WalkingRepositoryMigrator;
import com.telralix.nexus.plugins.nuget.NugetUtils;
import com.telralix.nexus.plugins.nuget.odata.NuspecSplicer;
import com.telralix.nexus.plugins.nuget.odata.ODataNugetGallery;
import com.telralix.nexus.plugins.nuget.odata.ODataUtils;

import java.util.Arrays;
import java.util.Map;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Support for migrating Nuget repositories.
 */
public abstract class NugetRepositoryMigratorSupport
    extends WalkingRepositoryMigrator
{
  protected final ODataNugetGallery gallery;

  public NugetRepositoryMigratorSupport(final ODataNugetGallery gallery) {
    this.gallery = Preconditions.checkNotNull(gallery);
  }

  @Override
  protected StorageItemFilter createItemFilter() {
    return new StorageItemFilter() {
      @Override
      public boolean accept(final StorageItem item) {
        return NugetUtils.isNupkg(item);
      }
    };
  }

  @Override
  protected void extract(final ChangeDetail change, final StorageFileItem file) throws Exception {
    // Re-checks the filter's rule, so a non-package file fails here with IllegalStateException
    // instead of at a gallery lookup.
    Preconditions.checkState(NugetUtils.isNupkg(file), "%s not a nuget package", file.getPath());

    Repository repo = getRepository();
    // Index 0 is the package id and index 1 the version.
    String[] packageCoords = getPackageCoords(repo, file);
    String id = packageCoords[0];
    String version = packageCoords[1];

    // The entry lookup is scoped to this repository's id only.
    Map<String, Object> raw = gallery.entryMap(Arrays.asList(repo.getId()), id, version);
    // On a missing entry, the method logs and returns, leaving the change without component or
    // asset.
    if (raw == null) {
      log.warn("Unable to find entryMap for repo {}, id {}, version {}", repo.getId(), id, version);
      return;
    }

    ComponentDetail componentDetail = new ComponentDetail();
    // NuGet packages have no group, so it is set to null explicitly.
    componentDetail.setGroup(null);
    componentDetail.setName(id);
    componentDetail.setVersion(version);
    change.setComponent(componentDetail);

    AssetDetail assetDetail = new AssetDetail();
    // The asset is named by the package id alone, not by the file path.
    assetDetail.setName(id);
    extractAsset(assetDetail, file);
    assetDetail.attributes("nuget").backing().putAll(raw);
    change.setAsset(assetDetail);
  }

  /**
   * Returns Nuget package coordinates (id and version) from given StorageFileItem: query from gallery, and if not,
   * then parse it from nupkg/nuspec.
   */
  protected String[] getPackageCoords(Repository repo, StorageFileItem file) {
    // Converts the item's uid into the form the gallery identifies packages by.
    String path = ODataUtils.toSQL(file.getRepositoryItemUid());
    String[] coords = gallery.identify(path);
    // On a miss, the package's own metadata is registered once and the lookup is retried once; a
    // second miss fails the checkState below with IllegalStateException.
    if (coords == null) {
      gallery.put(repo.getId(), extractNugetMetadata(file));
      coords = gallery.identify(path);
    }
    Preconditions.checkState(coords != null, "Unable to locate %s in nuget gallery for repo %s", path,
        repo.getName());
    return coords;
  }

  /**
   * Extracts Nuget metadata from the given nupkg item.
   */
  protected Map<String, String> extractNugetMetadata(final StorageFileItem file) {
    try {
      return NuspecSplicer.consumeItem(file);
    }
    catch (Exception e) {
      // Rethrows any exception from reading the package as unchecked, so callers need no throws
      // clause.
      throw Throwables.propagate(e);
    }
  }
}
