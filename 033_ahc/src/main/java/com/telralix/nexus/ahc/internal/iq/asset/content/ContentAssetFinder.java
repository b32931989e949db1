/*
 * Finds assets by paging through every asset of a repository's content store, 256 at a time,
 * keeping those whose whole path the filter matches. Copying all matches streams each into the
 * base folder under its stored path. Copying the latest groups the matches by component
 * identifier, which includes the version, lets AssetFinder validate the set of identifiers, and
 * copies only the group of the version it picks as latest. Assets without a component are dropped
 * from the latest copy but kept in the full one.
 */
package com.telralix.nexus.ahc.internal.iq.asset.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.ahc.internal.AssetFinder;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;

/**
 * Finds the assets of a repository in the content store whose path the filter matches and copies them into a
 * folder, under their paths.
 */
@Named
@Singleton
public class ContentAssetFinder
    extends ComponentSupport
    implements AssetFinder
{
  private static final int PAGE = 256;

  /**
   * Copies the matching assets of the latest version of the one component they belong to.
   */
  @Override
  public void copyLatestAssetsToFolder(
      final Repository repository,
      final String format,
      final File baseDir,
      final Pattern pathFilter) throws IOException
  {
    // The identifier includes the version, so each list holds the assets of one component version.
    Map<ComponentIdentifier, List<FluentAsset>> assetsByVersion = new HashMap<>();
    for (FluentAsset asset : find(repository, pathFilter)) {
      // The format argument, not the repository, decides which coordinates make up the identifier.
      ComponentIdentifier identifier = asset.component().map(component -> toComponentIdentifier(format, component))
          .orElse(null);
      if (identifier != null) {
        assetsByVersion.computeIfAbsent(identifier, key -> new ArrayList<>()).add(asset);
      }
    }
    AssetFinder.validate(assetsByVersion.keySet());
    copy(assetsByVersion.get(AssetFinder.getLatestVersion(assetsByVersion.keySet())), baseDir);
  }

  @Override
  public void copyAssetsToFolder(
      final Repository repository,
      final String format,
      final File baseDir,
      final Pattern pathFilter) throws IOException
  {
    copy(find(repository, pathFilter), baseDir);
  }

  private static List<FluentAsset> find(final Repository repository, final Pattern pathFilter) {
    FluentAssets assets = repository.facet(ContentFacet.class).assets();
    List<FluentAsset> found = new ArrayList<>();
    // A null token starts at the first page; each later page uses the token of the one before, and
    // an empty page ends the loop.
    Continuation<FluentAsset> page = assets.browse(PAGE, null);
    while (!page.isEmpty()) {
      // matches() tests the whole path, so a pattern must cover it from its first character, not
      // just a part.
      page.stream().filter(asset -> pathFilter.matcher(asset.path()).matches()).forEach(found::add);
      page = assets.browse(PAGE, page.nextContinuationToken());
    }
    return found;
  }

  private static void copy(final List<FluentAsset> assets, final File baseDir) throws IOException {
    for (FluentAsset asset : assets) {
      // The asset's stored path decides where it lands under baseDir.
      AssetFinder.copyInputStreamToFolder(baseDir, asset.path(), asset.download().openInputStream());
    }
  }

  /**
   * The component as the IQ Server knows it: Maven coordinates for maven2, a package id for npm and NuGet, else
   * its name; with its version.
   */
  private static ComponentIdentifier toComponentIdentifier(final String format, final Component component) {
    Map<String, String> coordinates = new HashMap<>();
    coordinates.put("version", component.version());
    switch (format) {
      case "maven2":
        coordinates.put("groupId", component.namespace());
        coordinates.put("artifactId", component.name());
        // maven2 components are reported in format maven with groupId and artifactId.
        return AssetFinder.toComponentIdentifier("maven", coordinates);
      case "npm":
      case "nuget":
        // Namespace and name are joined with a slash: namespace acme and name lib give acme/lib,
        // while a null or empty namespace gives just lib.
        coordinates.put("packageId", component.namespace() == null || component.namespace().isEmpty()
            ? component.name() : component.namespace() + "/" + component.name());
        return AssetFinder.toComponentIdentifier(format, coordinates);
      default:
        // Any other format carries only the name and the version.
        coordinates.put("name", component.name());
        return AssetFinder.toComponentIdentifier(format, coordinates);
    }
  }
}
