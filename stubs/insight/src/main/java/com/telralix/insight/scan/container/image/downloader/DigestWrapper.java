// Stand-in for the container-image scanner's digest view (outside scanner library); toString() gives the digest.
package com.telralix.insight.scan.container.image.downloader;

public interface DigestWrapper
{
  String getImageManifestMediaType();
}
