/*
 * Stand-in for the host's content events: an asset changed.
 */
package org.sonatype.nexus.repository.content.event.asset;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.store.ContentStoreEvent;

public abstract class AssetEvent
    extends ContentStoreEvent
{
  private final Asset asset;

  protected AssetEvent(final Repository repository, final Asset asset) {
    super(repository);
    this.asset = asset;
  }

  public Asset getAsset() {
    return asset;
  }
}
