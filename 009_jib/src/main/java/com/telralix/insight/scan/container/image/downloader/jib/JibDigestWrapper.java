package com.telralix.insight.scan.container.image.downloader.jib;

import com.google.cloud.tools.jib.api.DescriptorDigest;
import com.telralix.insight.scan.container.image.downloader.DigestWrapper;

/**
 * A Jib digest seen as the scanner's digest; its string form is "sha256:&lt;hex&gt;".
 */
public class JibDigestWrapper implements DigestWrapper {

  private final DescriptorDigest digest;

  public JibDigestWrapper(final DescriptorDigest digest) {
    this.digest = digest;
  }

  /**
   * A bare digest carries no media type, so this is null.
   */
  @Override
  public String getImageManifestMediaType() {
    return null;
  }

  @Override
  public String toString() {
    return digest.toString();
  }
}
