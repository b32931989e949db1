/*
 * Stand-in for the host's blob store API: a blob named across stores, "store@blobId" as text.
 */
package org.sonatype.nexus.blobstore.api;

import java.time.OffsetDateTime;
import java.util.Objects;

public class BlobRef
{
  /**
   * Form of the date in a blob's date-based location.
   */
  public static final java.time.format.DateTimeFormatter DATE_TIME_FORMATTER =
      java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm");

  private final String store;

  private final BlobId blobId;

  public BlobRef(final String store, final BlobId blobId) {
    this.store = Objects.requireNonNull(store);
    this.blobId = Objects.requireNonNull(blobId);
  }

  /**
   * A reference by node, store, blob id and the blob's creation time; the stand-in has a single node.
   */
  public BlobRef(final String node, final String store, final String blob, final OffsetDateTime dateRef) {
    this(store, new BlobId(blob, dateRef));
  }

  public static BlobRef parse(final String text) {
    int at = text.lastIndexOf('@');
    if (at < 1) {
      throw new IllegalArgumentException("Not a blob reference: " + text);
    }
    return new BlobRef(text.substring(0, at), new BlobId(text.substring(at + 1)));
  }

  public String getStore() {
    return store;
  }

  public BlobId getBlobId() {
    return blobId;
  }

  /**
   * When the blob was made, where known.
   */
  public OffsetDateTime getDateBasedRef() {
    return blobId.getBlobCreatedRef();
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobRef that && store.equals(that.store) && blobId.equals(that.blobId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(store, blobId);
  }

  @Override
  public String toString() {
    return store + "@" + blobId;
  }
}
