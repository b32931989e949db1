/*
 * Builds the browse tree paths for Swift assets from the owning component's coordinates rather
 * than from the raw asset path. An asset with a component is placed under scope, package name and
 * version, then its own file name. Component paths reuse the same computation, so components and
 * assets share one tree.
 */
package com.telralix.nexus.repository.swift.internal.store.browse;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.browse.node.BrowsePath;
import org.sonatype.nexus.repository.browse.node.BrowsePathBuilder;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.browse.ComponentPathBrowseNodeGenerator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@Component
@Qualifier("swift")
public class SwiftBrowseNodeGenerator extends ComponentPathBrowseNodeGenerator {
  @Override
  public List<BrowsePath> computeAssetPaths(final Asset asset) {
    // Assets with no component keep the inherited path layout.
    if (!asset.component().isPresent()) {
      return super.computeAssetPaths(asset);
    }

    org.sonatype.nexus.repository.content.Component component = asset.component().get();
    // Each blank coordinate is skipped, so a component with no namespace, name "kit" and version
    // "1.2.0" yields ["kit", "1.2.0", file name].
    List<String> paths = new ArrayList<>();
    
    // Add scope
    if (StringUtils.isNotBlank(component.namespace())) {
      paths.add(component.namespace());
    }
    
    // Add package name
    if (StringUtils.isNotBlank(component.name())) {
      paths.add(component.name());
    }
    
    // Add version
    if (StringUtils.isNotBlank(component.version())) {
      paths.add(component.version());
    }
    
    // Add asset filename
    String assetName = lastSegment(asset.path());
    // The file name is always added, even when all three coordinates are blank.
    paths.add(assetName);
    
    return BrowsePathBuilder.fromPaths(paths, false);
  }

  /**
   * Returns exactly the asset's paths, so the component node ends at the file name rather than at
   * the version.
   */
  public List<BrowsePath> computeComponentPaths(final Asset asset) {
    // For Swift components, we want to show the full package structure
    // including scope, name, version, and the actual files
    return computeAssetPaths(asset);
  }
}
