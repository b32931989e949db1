/*
 * Stand-in for the older host's MIME support: the content type of a file, by its name.
 */
package org.sonatype.nexus.mime;

public interface MimeSupport
{
  String guessMimeTypeFromPath(String path);
}
