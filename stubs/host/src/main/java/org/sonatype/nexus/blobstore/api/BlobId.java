/*
 * Stand-in for the host's blob store API: the id of a blob within its store.
 */
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.UUID;

public class BlobId
{
  private final String id;

  private final OffsetDateTime blobCreatedRef;

  public BlobId(final String id) {
    this(id, null);
  }

  /**
   * An id with the time its blob was made, where the store keeps it (not part of the id's identity).
   */
  public BlobId(final String id, final OffsetDateTime blobCreatedRef) {
    this.id = Objects.requireNonNull(id);
    this.blobCreatedRef = blobCreatedRef;
  }

  public static BlobId random() {
    return new BlobId(UUID.randomUUID().toString());
  }

  public OffsetDateTime getBlobCreatedRef() {
    return blobCreatedRef;
  }

  /**
   * Where the blob lies in a file store: "content/<first two characters>/<id>".
   */
  public String getBlobstorePath() {
    return "content/" + id.substring(0, Math.min(2, id.length())) + "/" + id;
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
