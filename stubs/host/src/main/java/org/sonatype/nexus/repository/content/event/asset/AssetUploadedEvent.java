/*
 * Stand-in for the host's content events: an asset's bytes were uploaded.
 */
package org.sonatype.nexus.repository.content.event.asset;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;

public class AssetUploadedEvent
    extends AssetEvent
{
  public AssetUploadedEvent(final Repository repository, final Asset asset) {
    super(repository, asset);
  }
}
