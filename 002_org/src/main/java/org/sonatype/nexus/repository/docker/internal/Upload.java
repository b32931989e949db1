/*
 * Holds one upload as a set of direct-path blobs under the prefix/uuid path, rebuilt from the blob
 * store on construction by loading those blobs oldest first. The earliest blob supplies the
 * upload's name and start time. create writes an empty first blob that carries the name, and
 * addBlob stores each later chunk as another blob and returns the byte range covered so far.
 * getInputStream concatenates the blobs in list order and length sums their sizes. The constructor
 * must find existing blobs, or create must be called, before addBlob, because addBlob reads the
 * name and start time.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.view.Payload;

/**
 * A blob store backed representation of a Docker upload: a group of blobs, sorted by creation time, whose combined
 * contents make up the uploaded artifact.
 */
public class Upload extends ComponentSupport {

  public static final String DOCKER_BLOB_CREATOR = "nexus-repository-docker";

  /**
   * Used as the first segment both of every blob name and of the direct path that the constructor
   * searches.
   */
  public static final String DOCKER_BLOB_PREFIX = "nexus-repository-docker";

  /**
   * Header key that copies the upload's name onto every blob; the constructor reads it back from
   * the earliest blob.
   */
  public static final String DOCKER_BLOB_NAME = "docker-name";

  /**
   * Header key recording the client's range as "lower-upper", or the text "null" when no range was
   * given.
   */
  public static final String DOCKER_BLOB_RANGE = "docker-range";

  private final String uuid;

  private String name;

  private Instant started;

  private final BlobStore blobStore;

  /**
   * Kept oldest first; this order decides which blob supplies the name and the order of bytes in
   * getInputStream.
   */
  private final List<Blob> blobs;

  public Upload(final BlobStore blobStore, final String uuid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(uuid));
    this.uuid = uuid;
    this.blobStore = Preconditions.checkNotNull(blobStore);
    // Blob IDs whose get returns null are dropped, and the rest are sorted by creation time in
    // milliseconds.
    blobs = blobStore.getDirectPathBlobIdStream(blobPath(uuid))
        .map(blobStore::get)
        .filter(Objects::nonNull)
        .sorted(Comparator.comparingLong(b -> b.getMetrics().getCreationTime().toInstant().toEpochMilli()))
        .collect(Collectors.toList());
    // No blobs means no upload exists, so name stays null and started stays unset.
    if (!blobs.isEmpty()) {
      name = blobs.get(0).getHeaders().get(DOCKER_BLOB_NAME);
      started = Instant.ofEpochMilli(blobs.get(0).getMetrics().getCreationTime().toInstant().toEpochMilli());
    }
    else {
      name = null;
    }
  }

  public boolean exists() {
    return !blobs.isEmpty();
  }

  /**
   * Writes a zero-byte blob named prefix/uuid/0, which makes exists() true and lets a later load
   * recover the name while adding 0 to length().
   */
  public void create(String name) throws IOException {
    this.name = name;
    Map<String, String> headers = ImmutableMap.of(
        "BlobStore.created-by", DOCKER_BLOB_CREATOR,
        "BlobStore.blob-name", String.format("%s/%s/0", DOCKER_BLOB_PREFIX, uuid),
        "BlobStore.direct-path", "true",
        DOCKER_BLOB_NAME, name,
        DOCKER_BLOB_RANGE, "null");
    Blob blob = blobStore.create(new ByteArrayInputStream(new byte[] {}), headers);
    blobs.add(blob);

    started = Instant.ofEpochMilli(blob.getMetrics().getCreationTime().toInstant().toEpochMilli());
  }

  /**
   * The range is checked before anything is stored, so a rejected range leaves no blob behind.
   */
  public Range<Long> addBlob(Optional<Range<Long>> range, Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    Preconditions.checkNotNull(payload);
    maybeValidateRange(range, payload);
    // Measured before the new blob is added, so it is the offset at which this chunk starts.
    long initialLength = length();
    // A random UUID suffix gives each chunk its own blob name under the same upload path.
    Map<String, String> headers = ImmutableMap.of(
        "BlobStore.created-by", DOCKER_BLOB_CREATOR,
        "BlobStore.blob-name", String.format("%s/%s/%s", DOCKER_BLOB_PREFIX, uuid, UUID.randomUUID().toString()),
        "BlobStore.direct-path", "true",
        DOCKER_BLOB_NAME, getName(),
        DOCKER_BLOB_RANGE, range.map(Upload::formatRange).orElse("null"));
    Blob blob = blobStore.create(payload.openInputStream(), headers);
    long blobContentSize = blob.getMetrics().getContentSize();
    // Reads started, so create or an existing upload must have set it first.
    Duration duration = Duration.between(started, Instant.now());
    log.debug("Upload for: {} with uuid: {} added: {} bytes. Duration of upload so far: {}", name, uuid, blobContentSize, duration);
    blobs.add(blob);
    // Worked example: 5 bytes already stored plus 5 new bytes gives upperRange 10 and a returned
    // range of 5-9; an empty upload taking 5 bytes returns 0-4.
    long upperRange = initialLength + blobContentSize;
    // When no bytes are stored at all, upperRange is 0 and the result is 0-0 instead of 0 to -1.
    long upperEndpoint = upperRange > 0 ? upperRange - 1 : upperRange;
    // Math.min keeps lower at or below upper when a chunk is empty: 10 bytes stored plus 0 new
    // gives min(10, 9) = 9, so 9-9, which Range.closed accepts.
    return Range.closed(Math.min(initialLength, upperEndpoint), upperEndpoint);
  }

  /**
   * Stores the final chunk through addBlob, with the same range check, and then only logs the
   * total.
   */
  public void complete(Optional<Range<Long>> range, Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    addBlob(range, payload);
    Duration duration = Duration.between(started, Instant.now());
    log.debug("Upload for: {} with uuid: {} completed. {} bytes total. Duration of upload total: {}", name, uuid, length(), duration);
  }

  /**
   * Deletes every loaded blob, the empty first one included; the in-memory list is left unchanged.
   */
  public void cleanup() {
    blobs.stream().forEach(blob -> blobStore.delete(blob.getId(), "Docker upload cleaned up."));
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  /**
   * Every blob's stream is opened when the list is built, then read one after another in creation
   * order.
   */
  public InputStream getInputStream() {
    List<InputStream> inputStreams = blobs.stream()
        .map(Blob::getInputStream)
        .collect(Collectors.toList());
    return new SequenceInputStream(Collections.enumeration(inputStreams));
  }

  /**
   * Returns 0 with no blobs; the empty first blob adds nothing.
   */
  public long length() {
    return blobs.stream()
        .map(blob -> blob.getMetrics().getContentSize())
        .reduce(0L, (l1, l2) -> l1 + l2);
  }

  /**
   * Validates a range header if it exists. It ensures that the lower limit of the range matches the current upload
   * size and that the upper limit + 1 matches the current upload size plus the length of the payload.
   *
   * @param range the range if it exists.
   * @param payload The payload if it exists.
   * @throws InvalidUploadRangeException
   */
  private void maybeValidateRange(final Optional<Range<Long>> range, final Payload payload)
      throws InvalidUploadRangeException
  {
    // The check is skipped when no range is given or the payload size is not positive. With 5
    // bytes stored and a 3-byte payload, the expected range is 5-7; 5-7 passes and 0-2 throws.
    if (range.isPresent() && payload.getSize() > 0) {
      long beginRange = length();
      Range<Long> expectedRange = Range.closed(beginRange, beginRange + payload.getSize() - 1);
      if (!expectedRange.equals(range.get())) {
        throw new InvalidUploadRangeException(
            String.format("Range out of bounds: %s. Expected Range: %s", formatRange(range.get()), formatRange(expectedRange)));
      }
    }
  }

  /**
   * Produces the same "lower-upper" text, such as 5-9, that is stored in the range header.
   */
  private static String formatRange(Range<Long> range) {
    return String.valueOf(range.lowerEndpoint()) + '-' + String.valueOf(range.upperEndpoint());
  }

  /**
   * The lookup path; blob names add a third segment after it.
   */
  private static String blobPath(String uuid) {
    return String.format("%s/%s", DOCKER_BLOB_PREFIX, uuid);
  }

  @Override
  public String toString() {
    return "Upload{" +
        "name='" + name + '\'' +
        ", uuid='" + uuid +
        ", started=" + started +
        '}';
  }
}
