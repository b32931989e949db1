/*
 * Stand-in for the host's file blob store: each blob is a file "content/<xx>/<id>.bytes" with its headers and
 * metrics in "<id>.properties", under the store's path (attribute file.path, relative to the blobs folder).
 * A copy is a hard link where the file system allows it. A blob stored by path (header BlobStore.direct-path) is
 * "content/directpath/<blob name>.bytes".
 */
package org.sonatype.nexus.blobstore.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobMetrics;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreMetrics;
import org.sonatype.nexus.blobstore.api.BlobStoreException;

public class FileBlobStore
    implements BlobStore
{
  public static final String TYPE = "File";

  private static final String DIRECT_PATH = "directpath";

  private static final String CREATED = "@created";

  private static final String SHA1 = "@sha1";

  private static final String SIZE = "@size";

  private final BlobStoreConfiguration configuration;

  private final Path root;

  public FileBlobStore(final BlobStoreConfiguration configuration, final Path blobsDir) {
    this.configuration = configuration;
    Map<String, Object> file = configuration.getAttributes() == null ? null : configuration.getAttributes().get("file");
    Object path = file == null ? null : file.get("path");
    this.root = blobsDir.resolve(path != null ? path.toString() : configuration.getName()).toAbsolutePath();
  }

  @Override
  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return configuration;
  }

  @Override
  @SuppressWarnings("deprecation")
  public Blob create(final InputStream in, final Map<String, String> headers) {
    BlobId id = BlobIdLocationResolver.isDirectPath(headers) ? BlobIdLocationResolver.directPathId(headers)
        : new BlobId(BlobId.random().asUniqueString(), OffsetDateTime.now());
    Path bytes = bytesPath(id);
    try {
      Files.createDirectories(bytes.getParent());
      Path tmp = bytes.resolveSibling(bytes.getFileName() + ".tmp");
      String sha1;
      long size;
      try (HashingInputStream hashing = new HashingInputStream(Hashing.sha1(), in)) {
        size = Files.copy(hashing, tmp, StandardCopyOption.REPLACE_EXISTING);
        sha1 = hashing.hash().toString();
      }
      Files.move(tmp, bytes, StandardCopyOption.ATOMIC_MOVE);
      return writeProperties(id, headers, new BlobMetrics(OffsetDateTime.now(), sha1, size));
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to store blob: " + e.getMessage(), e, id);
    }
  }

  @Override
  public Blob copy(final BlobId source, final Map<String, String> headers) {
    Blob original = get(source);
    if (original == null) {
      throw new BlobStoreException("Blob not found: " + source, source);
    }
    BlobId id = new BlobId(BlobId.random().asUniqueString(), OffsetDateTime.now());
    try {
      Files.createDirectories(bytesPath(id).getParent());
      try {
        Files.createLink(bytesPath(id), bytesPath(source));
      }
      catch (IOException | UnsupportedOperationException e) {
        Files.copy(bytesPath(source), bytesPath(id));
      }
      return writeProperties(id, headers, original.getMetrics());
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to copy blob: " + e.getMessage(), e, id);
    }
  }

  /**
   * This stub keeps no deleted flag, so any blob with both files present is returned. The host's
   * file store returns null for a blob marked deleted unless deleted blobs are asked for.
   */
  @Override
  public Blob get(final BlobId id) {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(propertiesPath(id))) {
      properties.load(reader);
    }
    catch (NoSuchFileException e) {
      return null;
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to read blob: " + e.getMessage(), e, id);
    }
    if (!Files.exists(bytesPath(id))) {
      return null;
    }
    Map<String, String> headers = new HashMap<>();
    properties.stringPropertyNames().stream().filter(key -> !key.startsWith("@"))
        .forEach(key -> headers.put(key, properties.getProperty(key)));
    BlobMetrics metrics = new BlobMetrics(OffsetDateTime.parse(properties.getProperty(CREATED)),
        properties.getProperty(SHA1), Long.parseLong(properties.getProperty(SIZE)));
    return new FileBlob(id, headers, metrics);
  }

  /**
   * Here a delete removes the properties and bytes files at once, so the blob cannot be restored.
   * The host's file store by default only marks the blob deleted in its properties file and leaves
   * both files for a later compaction to remove.
   */
  @Override
  public boolean delete(final BlobId id, final String reason) {
    try {
      Files.deleteIfExists(propertiesPath(id));
      return Files.deleteIfExists(bytesPath(id));
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to delete blob (" + reason + "): " + e.getMessage(), e, id);
    }
  }

  /**
   * The ids of the stored blobs, with their creation times.
   */
  @Override
  public Stream<BlobId> getBlobIdStream() {
    Path content = root.resolve("content");
    if (!Files.isDirectory(content)) {
      return Stream.empty();
    }
    try {
      return Files.walk(content)
          .filter(path -> path.getFileName().toString().endsWith(".properties"))
          .map(path -> path.getFileName().toString().replaceFirst("\\.properties$", ""))
          .map(id -> get(new BlobId(id)))
          .filter(Objects::nonNull)
          .map(blob -> new BlobId(blob.getId().asUniqueString(), blob.getMetrics().getCreationTime()));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public BlobStoreMetrics getMetrics() {
    try (Stream<BlobId> ids = getBlobIdStream()) {
      long[] countAndSize = new long[2];
      ids.map(this::get).filter(Objects::nonNull).forEach(blob -> {
        countAndSize[0]++;
        countAndSize[1] += blob.getMetrics().getContentSize();
      });
      Files.createDirectories(root);
      return new BlobStoreMetrics(countAndSize[0], countAndSize[1], Files.getFileStore(root).getUsableSpace(), false);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public BlobAttributes getBlobAttributes(final BlobId id) {
    Blob blob = get(id);
    if (blob == null) {
      return null;
    }
    Map<String, String> headers = new HashMap<>(blob.getHeaders());
    return new BlobAttributes()
    {
      @Override
      public Map<String, String> getHeaders() {
        return headers;
      }

      @Override
      public Optional<String> getOriginalLocation() {
        return Optional.empty();
      }

      @Override
      public BlobMetrics getMetrics() {
        return blob.getMetrics();
      }
    };
  }

  @Override
  public boolean bytesExists(final BlobId id) {
    return Files.exists(bytesPath(id));
  }

  @Override
  public BlobAttributes createBlobAttributes(
      final BlobId id,
      final Map<String, String> headers,
      final BlobMetrics metrics)
  {
    if (!bytesExists(id)) {
      throw new BlobStoreException("Blob not found: " + id, id);
    }
    try {
      writeProperties(id, headers, metrics);
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to store blob attributes: " + e.getMessage(), e, id);
    }
    return getBlobAttributes(id);
  }

  @Override
  public void setBlobAttributes(final BlobId id, final BlobAttributes attributes) {
    Blob blob = get(id);
    if (blob == null) {
      throw new BlobStoreException("Blob not found: " + id, id);
    }
    try {
      writeProperties(id, attributes.getHeaders(), blob.getMetrics());
    }
    catch (IOException e) {
      throw new BlobStoreException("Failed to store blob attributes: " + e.getMessage(), e, id);
    }
  }

  private Blob writeProperties(final BlobId id, final Map<String, String> headers, final BlobMetrics metrics)
      throws IOException
  {
    Properties properties = new Properties();
    headers.forEach(properties::setProperty);
    properties.setProperty(CREATED, metrics.getCreationTime().toString());
    properties.setProperty(SHA1, metrics.getSha1Hash());
    properties.setProperty(SIZE, Long.toString(metrics.getContentSize()));
    try (Writer writer = Files.newBufferedWriter(propertiesPath(id))) {
      properties.store(writer, null);
    }
    return new FileBlob(id, new HashMap<>(headers), metrics);
  }

  private Path bytesPath(final BlobId id) {
    String path = BlobIdLocationResolver.directPath(id);
    if (path != null) {
      return root.resolve("content").resolve(DIRECT_PATH).resolve(path + ".bytes");
    }
    // This stub puts a blob under content/<first two characters of its id>/. The host's file store
    // spreads blobs over volume and chapter folders (content/vol-NN/chap-NN).
    return root.resolve("content").resolve(id.asUniqueString().substring(0, 2)).resolve(id + ".bytes");
  }

  /**
   * The ids of the blobs stored under a path below the prefix.
   */
  @Override
  public Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    Path directory = root.resolve("content").resolve(DIRECT_PATH);
    if (!Files.isDirectory(directory.resolve(prefix))) {
      return Stream.empty();
    }
    try (Stream<Path> files = Files.walk(directory.resolve(prefix))) {
      return files.map(file -> directory.relativize(file).toString().replace(java.io.File.separatorChar, '/'))
          .filter(file -> file.endsWith(".properties"))
          .map(file -> BlobIdLocationResolver.directPathId(file.substring(0, file.length() - ".properties".length())))
          .toList().stream();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private Path propertiesPath(final BlobId id) {
    String path = BlobIdLocationResolver.directPath(id);
    return bytesPath(id).resolveSibling((path != null ? bytesPath(id).getFileName().toString()
        .replaceFirst("\\.bytes$", "") : id.toString()) + ".properties");
  }

  private class FileBlob
      implements Blob
  {
    private final BlobId id;

    private final Map<String, String> headers;

    private final BlobMetrics metrics;

    FileBlob(final BlobId id, final Map<String, String> headers, final BlobMetrics metrics) {
      this.id = id;
      this.headers = headers;
      this.metrics = metrics;
    }

    @Override
    public BlobId getId() {
      return id;
    }

    @Override
    public Map<String, String> getHeaders() {
      return headers;
    }

    @Override
    public InputStream getInputStream() {
      try {
        return Files.newInputStream(bytesPath(id));
      }
      catch (NoSuchFileException e) {
        throw new BlobStoreException("Blob not found: " + id, e, id);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public BlobMetrics getMetrics() {
      return metrics;
    }
  }
}
