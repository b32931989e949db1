/*
 * Stand-in for the host's blob store manager: blob store configurations held in memory by name; a "File" store
 * keeps its blobs under the data folder's "blobs", and the "default" file store is made at start.
 */
package org.sonatype.nexus.blobstore.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.sonatype.nexus.blobstore.file.FileBlobStore;
import org.sonatype.nexus.repository.internal.blobstore.BlobStoreConfigurationData;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BlobStoreManager
{
  private final Map<String, BlobStore> blobStores = new ConcurrentSkipListMap<>();

  private final Path blobsDir;

  public BlobStoreManager(@Value("${nexus.data.dir}") final String dataDir) {
    this.blobsDir = Path.of(dataDir, "blobs");
    BlobStoreConfiguration defaults = new BlobStoreConfigurationData();
    defaults.setName("default");
    defaults.setType(FileBlobStore.TYPE);
    defaults.setAttributes(new java.util.HashMap<>(Map.of("file", new java.util.HashMap<>(Map.of("path", "default")))));
    create(defaults);
  }

  public Iterable<BlobStore> browse() {
    return new ArrayList<>(blobStores.values());
  }

  public BlobStore get(final String name) {
    return blobStores.get(name);
  }

  public BlobStore create(final BlobStoreConfiguration configuration) {
    if (configuration.getName() == null || configuration.getType() == null) {
      throw new IllegalArgumentException("A blob store needs a name and a type");
    }
    BlobStore blobStore = FileBlobStore.TYPE.equalsIgnoreCase(configuration.getType())
        ? new FileBlobStore(configuration, blobsDir) : () -> configuration;
    if (blobStores.putIfAbsent(configuration.getName(), blobStore) != null) {
      throw new IllegalArgumentException("Blob store " + configuration.getName() + " already exists");
    }
    return blobStore;
  }
}
