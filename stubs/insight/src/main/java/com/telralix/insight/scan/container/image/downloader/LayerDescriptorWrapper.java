// Stand-in for the container-image scanner's layer descriptor view (outside scanner library).
package com.telralix.insight.scan.container.image.downloader;

public interface LayerDescriptorWrapper
{
  String getDigest();

  long getSize();
}
