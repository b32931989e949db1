/*
 * Stand-in for the host's fluent content API: finds or saves the asset at a path.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;
import java.util.Optional;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentAssetBuilder
{
  FluentAssetBuilder kind(String kind);

  FluentAssetBuilder component(Component component);

  FluentAssetBuilder blob(TempBlob blob);

  /**
   * A blob already in the repository's blob store, with its hashes, becomes the asset's blob as it is.
   */
  FluentAssetBuilder blob(Blob blob, Map<HashAlgorithm, HashCode> checksums);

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
