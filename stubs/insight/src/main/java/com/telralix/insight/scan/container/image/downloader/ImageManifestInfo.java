// Stand-in for the container-image scanner's ImageManifestInfo (outside scanner library): a manifest and its digest.
package com.telralix.insight.scan.container.image.downloader;

public class ImageManifestInfo
{
  private final ManifestWrapper manifest;

  private final DigestWrapper digest;

  public ImageManifestInfo(final ManifestWrapper manifest, final DigestWrapper digest) {
    this.manifest = manifest;
    this.digest = digest;
  }

  public ManifestWrapper getManifest() {
    return manifest;
  }

  public DigestWrapper getDigest() {
    return digest;
  }
}
