/*
 * Stand-in for the host's REST model: builds the REST form of an asset (format from the repository's recipe
 * "<format>-<type>").
 */
package org.sonatype.nexus.repository.content.rest;

import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.sonatype.nexus.repository.rest.api.AssetXODescriptor;

public final class AssetXOBuilder
{
  private AssetXOBuilder() {
  }

  public static AssetXO fromEagerAsset(
      final FluentAsset asset,
      final Repository repository,
      final Map<String, AssetXODescriptor> assetDescriptors)
  {
    AssetXO xo = new AssetXO();
    xo.setPath(asset.path());
    xo.setRepository(repository.getName());
    xo.setFormat(repository.getConfiguration().getRecipeName().split("-")[0]);
    return xo;
  }
}
