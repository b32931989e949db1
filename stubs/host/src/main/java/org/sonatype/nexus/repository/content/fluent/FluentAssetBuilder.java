/*
 * Stand-in for the host's fluent content API: finds or saves the asset at a path.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentAssetBuilder
{
  FluentAssetBuilder kind(String kind);

  FluentAssetBuilder component(Component component);

  FluentAssetBuilder blob(TempBlob blob);

  /**
   * Sets one attribute (for example the format's map of attributes) on the saved asset.
   */
  FluentAssetBuilder attributes(String key, Object value);

  /**
   * Creates the asset, or updates the one at the path (a given blob replaces its blob).
   */
  FluentAsset save();

  Optional<FluentAsset> find();
}
