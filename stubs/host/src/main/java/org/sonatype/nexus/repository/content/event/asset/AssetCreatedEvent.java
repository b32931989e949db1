/*
 * Stand-in for the host's content events: an asset was created.
 */
package org.sonatype.nexus.repository.content.event.asset;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

public class AssetCreatedEvent
    extends AssetEvent
{
  public AssetCreatedEvent(final Repository repository, final Asset asset) {
    super(repository, asset);
  }
}
