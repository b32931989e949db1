/*
 * Stand-in for the host's blob store API: stored bytes with their headers and metrics.
 */
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;
import java.util.Map;

public interface Blob
{
  BlobId getId();

  Map<String, String> getHeaders();

  InputStream getInputStream();

  BlobMetrics getMetrics();

  /**
   * Where a client may fetch the blob directly instead of through the server (none unless the store tells one).
   */
  default java.util.Optional<java.net.URL> getRedirectUrl(
      final String requestMethod,
      final String path,
      final String contentType)
  {
    return java.util.Optional.empty();
  }
}
