/*
 * Stand-in for the host's RubyGems format: repairs the metadata of a RubyGems repository by dropping its index
 * assets (the specs indexes and bundler dependency lists), which the format makes anew from the gems on the next
 * request.
 */
package org.sonatype.nexus.repository.rubygems;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.springframework.stereotype.Component;

@Component
public class RubygemsRepairMetadata
{
  public void repairRepository(final Repository repository) {
    ContentFacet content = repository.facet(ContentFacet.class);
    String token = null;
    do {
      Continuation<FluentAsset> page = content.assets().browse(100, token);
      for (FluentAsset asset : page) {
        if (isIndex(asset.path())) {
          asset.delete();
        }
      }
      token = page.isEmpty() ? null : page.nextContinuationToken();
    }
    while (token != null);
  }

  private static boolean isIndex(final String path) {
    try {
      AssetKind kind = AssetKind.matching(path);
      return kind == AssetKind.SPECS_INDEX || kind == AssetKind.BUNDLER_API_DEPENDENCIES;
    }
    catch (IllegalArgumentException e) {
      return false;
    }
  }
}
