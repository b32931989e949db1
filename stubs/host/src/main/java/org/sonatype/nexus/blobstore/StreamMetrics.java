/*
 * Stand-in for the host's blob store API: the size and SHA-1 of the bytes written to a blob.
 */
package org.sonatype.nexus.blobstore;

public class StreamMetrics
{
  private final long size;

  private final String sha1;

  public StreamMetrics(final long size, final String sha1) {
    this.size = size;
    this.sha1 = sha1;
  }

  public long getSize() {
    return size;
  }

  public String getSha1() {
    return sha1;
  }
}
