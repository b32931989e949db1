/*
 * Stand-in for the host's blob store API: the kinds of operation a blob store counts.
 */
package org.sonatype.nexus.blobstore.api;

public enum OperationType
{
  UPLOAD,
  DOWNLOAD
}
