/*
 * Stand-in for the host's content events: assets were purged in bulk, by id (the stand-in purges none).
 */
package org.sonatype.nexus.repository.content.event.asset;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.ContentStoreEvent;

public class AssetPurgedEvent
    extends ContentStoreEvent
{
  private final int[] assetIds;

  public AssetPurgedEvent(final Repository repository, final int[] assetIds) {
    super(repository);
    this.assetIds = assetIds;
  }

  public int[] getAssetIds() {
    return assetIds;
  }
}
