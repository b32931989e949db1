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
}
