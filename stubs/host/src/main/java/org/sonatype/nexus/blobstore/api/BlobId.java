/*
 * Stand-in for the host's blob store API: the id of a blob within its store.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.Objects;
import java.util.UUID;

public class BlobId
{
  private final String id;

  public BlobId(final String id) {
    this.id = Objects.requireNonNull(id);
  }

  public static BlobId random() {
    return new BlobId(UUID.randomUUID().toString());
  }

  public String asUniqueString() {
    return id;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobId that && id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
