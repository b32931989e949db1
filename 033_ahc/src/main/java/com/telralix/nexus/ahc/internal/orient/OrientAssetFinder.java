/*
 * Copies a repository's assets whose names start with a given path into a local folder. Before
 * copying, it can keep only the assets of the latest component version, and then only those whose
 * file names match a regex. Assets are looked up by name prefix. They are grouped by a component
 * identifier built through format-specific coordinate adapters, and the latest group is chosen
 * with AssetFinder's static helpers. Each chosen asset's blob is then read in its own storage
 * transaction and streamed into the folder.
 */
package com.telralix.nexus.ahc.internal.orient;

import com.google.common.base.Preconditions;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.ahc.internal.AssetFinder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.application.scan.AttributesCoordinatesAdapter;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class OrientAssetFinder
    extends ComponentSupport
    implements AssetFinder
{
  /**
   * Keyed by asset format; lookups fall back to the entry stored under "default" when a format has
   * no adapter of its own.
   */
  private final Map<String, AttributesCoordinatesAdapter> attributesCoordinatesAdapters;

  @Inject
  public OrientAssetFinder(final Map<String, AttributesCoordinatesAdapter> attributesCoordinatesAdapters) {
    this.attributesCoordinatesAdapters = Preconditions.checkNotNull(attributesCoordinatesAdapters);
  }

  @Override
  public void copyLatestAssetsToFolder(final Repository repository, final String path, final File folder, final Pattern filenameFilter) throws IOException {
    Iterable<Asset> allAssets = findAssetsByPathPrefix(repository, path);
    // The version is chosen before the filename filter runs, so the latest version is picked from
    // every asset under the prefix, not only from those whose names match.
    Iterable<Asset> latestVersionAssets = filterLatestVersionAssets(allAssets);
    Iterable<Asset> assetsToScan = filterFilename(latestVersionAssets, filenameFilter);
    copyAssetsToFolder(repository, assetsToScan, folder);
  }

  @Override
  public void copyAssetsToFolder(final Repository repository, final String path, final File folder, final Pattern filenameFilter) throws IOException {
    copyAssetsToFolder(repository, filterFilename(findAssetsByPathPrefix(repository, path), filenameFilter), folder);
  }

  private Iterable<Asset> findAssetsByPathPrefix(final Repository repository, final String path) {
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      storageTx.begin();
      // A SQL LIKE prefix match: path "org/foo" matches both "org/foo/1.0/foo.jar" and
      // "org/foobar/x.jar", and any % or _ inside path also acts as a wildcard.
      return storageTx.findAssets(Query.builder().where("name").like(path + "%").build(), Collections.singleton(repository));
    }
  }

  /**
   * Assets whose format is null get no identifier and are dropped here. The rest are keyed by an
   * identifier rebuilt from their artifact coordinates, so assets of the same artifact share one
   * set.
   */
  private Set<Asset> filterLatestVersionAssets(final Iterable<Asset> assets) {
    Map<ComponentIdentifier, Set<Asset>> assetsByComponentIdentifier = new HashMap<>();
    for (Asset asset : assets) {
      ComponentIdentifier componentIdentifier = toComponentIdentifier(asset);
      if (componentIdentifier != null) {
        String format = asset.format();
        AttributesCoordinatesAdapter attributesCoordinatesAdapter = attributesCoordinatesAdapters.getOrDefault(format, attributesCoordinatesAdapters.get("default"));
        Map<String, String> artifactCoordinates = attributesCoordinatesAdapter.toArtifactCoordinates(componentIdentifier.getCoordinates());
        assetsByComponentIdentifier.computeIfAbsent(AssetFinder.toComponentIdentifier(format, artifactCoordinates), key -> new HashSet<>()).add(asset);
      }
    }
    AssetFinder.validate(assetsByComponentIdentifier.keySet());
    ComponentIdentifier latestVersionComponentIdentifier = AssetFinder.getLatestVersion(assetsByComponentIdentifier.keySet());
    // Returns only the asset set that belongs to the identifier chosen as latest.
    return assetsByComponentIdentifier.get(latestVersionComponentIdentifier);
  }

  private Set<Asset> filterFilename(final Iterable<Asset> assets, Pattern filenameFilter) {
    Set<Asset> result = new HashSet<>();
    for (Asset asset : assets) {
      String path = asset.name();
      // Takes the text after the last slash, so "a/b/c.jar" becomes "c.jar". A name with no slash
      // is kept whole, because -1 + 1 gives 0.
      String name = path.substring(path.lastIndexOf("/") + 1);

      // matches() must match the whole file name, unlike find().
      if (filenameFilter.matcher(name).matches()) {
        result.add(asset);
      }
    }
    return result;
  }

  private ComponentIdentifier toComponentIdentifier(final Asset asset) {
    String format = asset.format();
    if (format == null) {
      return null;
    }
    // The format name also selects which child of the asset's attributes holds its coordinates.
    Map<String, String> coordinates = attributesCoordinatesAdapters.getOrDefault(format, attributesCoordinatesAdapters.get("default")).toCoordinates(asset.attributes().child(format));
    return AssetFinder.toComponentIdentifier(format, coordinates);
  }

  private void copyAssetsToFolder(final Repository repository, final Iterable<Asset> assets, final File directory) throws IOException {
    for (Asset asset : assets) {
      Blob blob = getBlob(repository, asset);
      AssetFinder.copyInputStreamToFolder(directory, asset.name(), blob.getInputStream());
    }
  }

  private Blob getBlob(final Repository repository, final Asset asset) {
    // Each blob is fetched in its own short transaction, one per asset being copied.
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      storageTx.begin();
      return storageTx.requireBlob(asset.blobRef());
    }
  }
}
