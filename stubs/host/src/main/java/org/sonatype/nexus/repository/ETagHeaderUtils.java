/*
 * Stand-in for the host's ETag helpers: the entity tag of an ETag header, without quotes or weak marker.
 */
package org.sonatype.nexus.repository;

import javax.annotation.Nullable;

public final class ETagHeaderUtils
{
  private ETagHeaderUtils() {
  }

  @Nullable
  public static String extract(@Nullable final String etagHeader) {
    if (etagHeader == null) {
      return null;
    }
    String etag = etagHeader.trim();
    if (etag.startsWith("W/")) {
      etag = etag.substring(2);
    }
    if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\"")) {
      etag = etag.substring(1, etag.length() - 1);
    }
    return etag;
  }
}
