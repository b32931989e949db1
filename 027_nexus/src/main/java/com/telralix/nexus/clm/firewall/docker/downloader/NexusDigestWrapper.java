/*
 * Reports a manifest's digest and media type to the scanner. For an index, the digest is its first
 * listed manifest's digest; for any other manifest it is the first referenced digest, or null when
 * the manifest references none.
 */
package com.telralix.nexus.clm.firewall.docker.downloader;

import com.google.common.base.Preconditions;
import com.telralix.insight.scan.container.image.downloader.DigestWrapper;

import org.apache.commons.collections4.CollectionUtils;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;

public class NexusDigestWrapper
    implements DigestWrapper
{
  private final V2Manifest manifest;
  
  public NexusDigestWrapper(final V2Manifest manifest) {
    Preconditions.checkNotNull(manifest);
    this.manifest = manifest;
  }

  @Override
  public String toString() {
    if (manifest == null) {
      return null;
    }
    if (CollectionUtils.isNotEmpty(manifest.getListedManifests()))
    {
      return manifest.getListedManifests().get(0).toString();
    }
    // emptyIfNull turns a null digest list into an empty one, so the result is null rather than an
    // exception.
    return CollectionUtils.emptyIfNull((manifest.referencedDigests()))
        .stream().findFirst().map(Object::toString).orElse(null);
  }
  
  @Override
  public String getImageManifestMediaType() {
    if (manifest == null) {
      return null;
    }
    return manifest.getMediaType();
  }
}
