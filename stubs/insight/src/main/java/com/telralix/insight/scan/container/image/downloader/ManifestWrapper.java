// Stand-in for the container-image scanner's manifest view (outside scanner library).
package com.telralix.insight.scan.container.image.downloader;

import java.util.List;

public interface ManifestWrapper
{
  LayerDescriptorWrapper getContainerConfiguration();

  List<LayerDescriptorWrapper> getLayers();

  boolean isV22Manifest();

  boolean isOciManifest();
}
