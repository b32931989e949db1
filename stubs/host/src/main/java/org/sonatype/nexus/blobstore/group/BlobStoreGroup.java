/*
 * Stand-in for the host's blob store group: a store made of member stores. A new blob goes to a writable member
 * chosen by the fill policy ("writeToFirst": the first writable member; "roundRobin": writable members in turn);
 * a blob is read from the member holding it, remembered once found.
 */
package org.sonatype.nexus.blobstore.group;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;

public class BlobStoreGroup
    implements BlobStore
{
  public static final String TYPE = "Group";

  public static final String CONFIG_KEY = "group";

  public static final String MEMBERS_KEY = "members";

  public static final String FILL_POLICY_KEY = "fillPolicy";

  public static final String WRITE_TO_FIRST = "writeToFirst";

  public static final String ROUND_ROBIN = "roundRobin";

  private final BlobStoreConfiguration configuration;

  private final Function<String, BlobStore> blobStores;

  private final Map<BlobId, String> locations = new ConcurrentHashMap<>();

  private final AtomicInteger nextMember = new AtomicInteger();

  public BlobStoreGroup(final BlobStoreConfiguration configuration, final Function<String, BlobStore> blobStores) {
    this.configuration = configuration;
    this.blobStores = blobStores;
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  /**
   * The member stores, in the configured order.
   */
  public List<BlobStore> getMembers() {
    return BlobStoreGroupConfigurationHelper.memberNames(configuration).stream()
        .map(blobStores)
        .filter(Objects::nonNull)
        .toList();
  }

  @Override
  public Blob create(final InputStream in, final Map<String, String> headers) {
    BlobStore member = writeTarget();
    Blob blob = member.create(in, headers);
    locations.put(blob.getId(), member.getBlobStoreConfiguration().getName());
    return blob;
  }

  @Override
  public Blob copy(final BlobId blobId, final Map<String, String> headers) {
    BlobStore member = locate(blobId).orElseThrow(() -> new BlobStoreException("Blob not found: " + blobId, blobId));
    Blob blob = member.copy(blobId, headers);
    locations.put(blob.getId(), member.getBlobStoreConfiguration().getName());
    return blob;
  }

  @Override
  public Blob get(final BlobId blobId) {
    return locate(blobId).map(member -> member.get(blobId)).orElse(null);
  }

  @Override
  public boolean delete(final BlobId blobId, final String reason) {
    Optional<BlobStore> member = locate(blobId);
    locations.remove(blobId);
    return member.isPresent() && member.get().delete(blobId, reason);
  }

  @Override
  public boolean isWritable() {
    return configuration.isWritable() && getMembers().stream().anyMatch(BlobStore::isWritable);
  }

  @Override
  public boolean isOwner(final Blob blob) {
    return getMembers().stream().anyMatch(member -> member.isOwner(blob));
  }

  /**
   * The two-argument constructor makes the result unlimited, with Long.MAX_VALUE free space,
   * whatever the members report. The host's group instead sums its members' available space and
   * counts as unlimited if any member is.
   */
  @Override
  public BlobStoreMetrics getMetrics() {
    List<BlobStoreMetrics> metrics = getMembers().stream().map(BlobStore::getMetrics).toList();
    return new BlobStoreMetrics(metrics.stream().mapToLong(BlobStoreMetrics::getBlobCount).sum(),
        metrics.stream().mapToLong(BlobStoreMetrics::getTotalSize).sum());
  }

  @Override
  public Stream<BlobId> getBlobIdStream() {
    List<Stream<BlobId>> streams = getMembers().stream().map(BlobStore::getBlobIdStream).toList();
    return streams.stream().flatMap(Function.identity()).onClose(() -> streams.forEach(Stream::close));
  }

  @Override
  public BlobAttributes getBlobAttributes(final BlobId blobId) {
    return locate(blobId).map(member -> member.getBlobAttributes(blobId)).orElse(null);
  }

  @Override
  public Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    return getMembers().stream().flatMap(member -> member.getDirectPathBlobIdStream(prefix));
  }

  /**
   * Forgets which member held the blob, after it moved between members.
   */
  public void invalidateCachedLocation(final BlobId blobId) {
    locations.remove(blobId);
  }

  private Optional<BlobStore> locate(final BlobId blobId) {
    String cached = locations.get(blobId);
    BlobStore member = cached == null ? null : blobStores.apply(cached);
    if (member != null && getMembers().contains(member) && member.exists(blobId)) {
      return Optional.of(member);
    }
    Optional<BlobStore> found = getMembers().stream().filter(m -> m.exists(blobId)).findFirst();
    found.ifPresentOrElse(m -> locations.put(blobId, m.getBlobStoreConfiguration().getName()),
        () -> locations.remove(blobId));
    return found;
  }

  private BlobStore writeTarget() {
    List<BlobStore> writable = getMembers().stream().filter(BlobStore::isWritable).toList();
    if (writable.isEmpty()) {
      throw new BlobStoreException("Blob store group " + configuration.getName() + " has no writable member", null);
    }
    if (ROUND_ROBIN.equals(BlobStoreGroupConfigurationHelper.fillPolicy(configuration))) {
      return writable.get(Math.floorMod(nextMember.getAndIncrement(), writable.size()));
    }
    return writable.get(0);
  }
}
