/*
 * Carries out AzureClient's path operations on one container client, creating a blob client for
 * each call from the path. Uploads overwrite, reads and copies load the whole blob into memory,
 * and listing returns blob names under a prefix. The container-level calls create, delete, probe
 * or test-write the container itself.
 */
package com.telralix.nexus.blobstore.azure.internal;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.stream.Stream;

import org.sonatype.nexus.blobstore.BlobStoreMetricsNotAvailableException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link AzureClient} on the Azure SDK's container client.
 */
public class AzureClientImpl
    implements AzureClient
{
  private final BlobContainerClient container;

  public AzureClientImpl(final BlobContainerClient container) {
    this.container = checkNotNull(container);
  }

  @Override
  public void checkAvailability() throws BlobStoreMetricsNotAvailableException {
    try {
      // A missing container and any SDK failure are both reported as metrics not being available.
      if (!container.exists()) {
        throw new BlobStoreMetricsNotAvailableException(
            new IllegalStateException("Container " + getContainerName() + " does not exist"));
      }
    }
    catch (RuntimeException e) {
      throw new BlobStoreMetricsNotAvailableException(e);
    }
  }

  @Override
  public void create(final String path, final InputStream inputStream) {
    // The true flag lets the upload overwrite an existing blob.
    blob(path).upload(BinaryData.fromStream(inputStream), true);
  }

  @Override
  public void update(final String path, final byte[] contents) {
    blob(path).upload(BinaryData.fromBytes(contents), true);
  }

  @Override
  public InputStream get(final String path) throws IOException {
    try {
      // The whole content is loaded into memory, and storage errors become IOException.
      return new ByteArrayInputStream(blob(path).downloadContent().toBytes());
    }
    catch (BlobStorageException e) {
      throw new IOException("Blob " + path + " could not be read: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean exists(final String path) {
    return blob(path).exists();
  }

  @Override
  public boolean isBlobEmpty(final String blobName) {
    return blob(blobName).getProperties().getBlobSize() == 0;
  }

  @Override
  public boolean delete(final String path) {
    return blob(path).deleteIfExists();
  }

  @Override
  public void copy(final String source, final String path) {
    // Downloads the source into this process and uploads it to the target, overwriting the target.
    blob(path).upload(blob(source).downloadContent(), true);
  }

  @Override
  public Stream<String> listFiles(final String prefix) {
    return container.listBlobs(new ListBlobsOptions().setPrefix(prefix), null).stream().map(BlobItem::getName);
  }

  @Override
  public Stream<BlobItem> listFiles(final String continuationToken, final String prefix, final int pageSize) {
    // limit(1) returns only the single page that begins at the token, holding at most pageSize
    // items.
    return container.listBlobs(new ListBlobsOptions().setPrefix(prefix).setMaxResultsPerPage(pageSize), null)
        .streamByPage(continuationToken)
        .limit(1)
        .flatMap(page -> page.getValue().stream());
  }

  @Override
  public void createContainer() {
    container.createIfNotExists();
  }

  @Override
  public void deleteContainer() {
    container.deleteIfExists();
  }

  @Override
  public boolean containerExists() {
    return container.exists();
  }

  @Override
  public String getContainerName() {
    return container.getBlobContainerName();
  }

  @Override
  public void canWriteContentToContainer() throws Exception {
    // A random name keeps concurrent checks from colliding; a one-byte blob is written and then
    // deleted, and a false result from delete means the blob was not found.
    String path = "write-check-" + UUID.randomUUID();
    update(path, new byte[]{1});
    if (!delete(path)) {
      throw new IllegalStateException("Container " + getContainerName() + " did not keep a blob written to it");
    }
  }

  private BlobClient blob(final String path) {
    return container.getBlobClient(path);
  }
}
