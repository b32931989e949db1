// Stand-in for the container-image scanner's downloader contract (outside scanner library).
package com.telralix.insight.scan.container.image.downloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.DigestException;

import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.ManifestInfo;

public interface ContainerImageDownloader
{
  ImageManifestInfo getImageInfo() throws ContainerImageScanException;

  File downloadLayerBlob(String layerDigest, Path layerPath) throws IOException, DigestException;

  ManifestInfo.ImageConfigSpec downloadImageConfigSpec(String configDigest) throws IOException;

  String getRegistry();

  String getImageFullName();

  String getTag();
}
