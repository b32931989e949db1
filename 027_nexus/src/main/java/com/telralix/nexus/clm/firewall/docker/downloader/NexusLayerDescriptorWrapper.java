/*
 * Adapts a DockerManifestLayer to the scanner's layer descriptor interface, passing its digest and
 * size straight through; a null layer is rejected at construction.
 */
package com.telralix.nexus.clm.firewall.docker.downloader;

import com.google.common.base.Preconditions;
import com.telralix.insight.scan.container.image.downloader.LayerDescriptorWrapper;

import org.sonatype.nexus.repository.docker.internal.DockerManifestLayer;

public class NexusLayerDescriptorWrapper
    implements LayerDescriptorWrapper
{
  private final DockerManifestLayer layer;

  public NexusLayerDescriptorWrapper(final DockerManifestLayer layer) {
    Preconditions.checkNotNull(layer);
    this.layer = layer;
  }

  @Override
  public String getDigest() {
    return layer.digest();
  }

  @Override
  public long getSize() {
    return layer.size();
  }
}
