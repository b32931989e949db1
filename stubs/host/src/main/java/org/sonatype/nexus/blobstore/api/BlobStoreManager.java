/*
 * Stand-in for the host's blob store manager: blob store configurations held in memory by name, kept in the document
 * store and made again at start (loadKept); a "File" store
 * keeps its blobs under the data folder's "blobs", a "Group" store is made of other stores; the "default" file store
 * is made at start; a store of another type is made by the plugins' provider bean qualified by the type's name.
 */
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.sonatype.nexus.blobstore.file.FileBlobStore;
import org.sonatype.nexus.blobstore.group.BlobStoreGroup;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupConfigurationHelper;
import org.sonatype.nexus.repository.internal.blobstore.BlobStoreConfigurationData;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import jakarta.inject.Provider;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BlobStoreManager
    implements BeanFactoryAware
{
  private static final String REPO_NAME_HEADER = "Bucket.repo-name";

  private BeanFactory beanFactory;

  private final Map<String, BlobStore> blobStores = new ConcurrentSkipListMap<>();

  private final Path blobsDir;

  /**
   * The blobs moved while their repository is being moved, by the new blob's reference, to the blob they were moved
   * from, which stays until the asset names the new one, so that reads of the asset find its blob meanwhile.
   */
  private final Map<BlobRef, BlobRef> movedFrom = new ConcurrentHashMap<>();

  private ObjectProvider<ChangeRepositoryBlobStoreStore> repositoryMoves;

  public BlobStoreManager(@Value("${nexus.data.dir}") final String dataDir) {
    this.blobsDir = Path.of(dataDir, "blobs");
    BlobStoreConfiguration defaults = new BlobStoreConfigurationData();
    defaults.setName("default");
    defaults.setType(FileBlobStore.TYPE);
    defaults.setAttributes(new java.util.HashMap<>(Map.of("file", new java.util.HashMap<>(Map.of("path", "default")))));
    create(defaults);
  }

  @Override
  public void setBeanFactory(final BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  /**
   * The plugins' maker of stores of the type: a {@code Provider<BlobStore>} bean qualified by the type's name.
   */
  @SuppressWarnings("unchecked")
  private Provider<BlobStore> provider(final String type) {
    try {
      return beanFactory == null ? null : BeanFactoryAnnotationUtils.qualifiedBeanOfType(beanFactory, Provider.class, type);
    }
    catch (BeansException e) {
      return null;
    }
  }

  public Iterable<BlobStore> browse() {
    return new ArrayList<>(blobStores.values());
  }

  public BlobStore get(final String name) {
    return blobStores.get(name);
  }

  /**
   * The name of the group the store is a member of, if any.
   */
  public java.util.Optional<String> getParent(final String name) {
    return blobStores.values().stream()
        .filter(BlobStoreGroup.class::isInstance)
        .map(BlobStoreGroup.class::cast)
        .filter(group -> BlobStoreGroupConfigurationHelper.memberNames(group.getBlobStoreConfiguration()).contains(name))
        .map(group -> group.getBlobStoreConfiguration().getName())
        .findFirst();
  }

  public BlobStoreConfiguration newConfiguration() {
    return new BlobStoreConfigurationData();
  }

  /**
   * Whether a store has the name, ignoring case.
   */
  public boolean exists(final String name) {
    return blobStores.keySet().stream().anyMatch(key -> key.equalsIgnoreCase(name));
  }

  /**
   * Whether the store can become a member of a new group of its name: a writable store that is no group.
   */
  public boolean isConvertable(final String name) {
    BlobStore blobStore = get(name);
    return blobStore != null && !(blobStore instanceof BlobStoreGroup) && blobStore.isWritable();
  }

  /**
   * Renames the store to the new name and puts a group of one member, it, under its old name.
   */
  public BlobStoreGroup convertToGroup(final BlobStore blobStore, final String newNameForOriginal) {
    BlobStoreConfiguration original = blobStore.getBlobStoreConfiguration();
    String name = original.getName();
    if (!isConvertable(name) || exists(newNameForOriginal)) {
      throw new IllegalArgumentException("Blob store " + name + " cannot be converted to a group");
    }
    blobStores.remove(name);
    original.setName(newNameForOriginal);
    blobStores.put(newNameForOriginal, blobStore);
    keep(original);
    BlobStoreConfiguration group = newConfiguration();
    group.setName(name);
    group.setType(BlobStoreGroup.TYPE);
    group.attributes(BlobStoreGroup.CONFIG_KEY).set(BlobStoreGroup.MEMBERS_KEY, List.of(newNameForOriginal));
    group.attributes(BlobStoreGroup.CONFIG_KEY).set(BlobStoreGroup.FILL_POLICY_KEY, BlobStoreGroup.WRITE_TO_FIRST);
    return (BlobStoreGroup) create(group);
  }

  public BlobStore create(final BlobStoreConfiguration configuration) {
    if (configuration.getName() == null || configuration.getType() == null) {
      throw new IllegalArgumentException("A blob store needs a name and a type");
    }
    BlobStore blobStore;
    if (FileBlobStore.TYPE.equalsIgnoreCase(configuration.getType())) {
      blobStore = new FileBlobStore(configuration, blobsDir);
    }
    else if (BlobStoreGroup.TYPE.equalsIgnoreCase(configuration.getType())) {
      for (String member : BlobStoreGroupConfigurationHelper.memberNames(configuration)) {
        if (get(member) == null) {
          throw new IllegalArgumentException("Blob store group member " + member + " does not exist");
        }
      }
      blobStore = new BlobStoreGroup(configuration, this::get);
    }
    else if (provider(configuration.getType()) != null) {
      blobStore = provider(configuration.getType()).get();
      try {
        blobStore.init(configuration);
        blobStore.start();
      }
      catch (Exception e) {
        throw new BlobStoreException("Blob store " + configuration.getName() + " could not start: " + e.getMessage(),
            null);
      }
    }
    else {
      blobStore = () -> configuration;
    }
    if (blobStores.putIfAbsent(configuration.getName(), blobStore) != null) {
      throw new IllegalArgumentException("Blob store " + configuration.getName() + " already exists");
    }
    keep(configuration);
    return blobStore;
  }

  /**
   * Applies the configuration to the store of its name (its type stays).
   */
  public BlobStore update(final BlobStoreConfiguration configuration) {
    BlobStore blobStore = get(configuration.getName());
    if (blobStore == null) {
      throw new IllegalArgumentException("Blob store " + configuration.getName() + " does not exist");
    }
    BlobStoreConfiguration current = blobStore.getBlobStoreConfiguration();
    if (current != configuration) {
      current.setWritable(configuration.isWritable());
      current.setAttributes(configuration.copy(configuration.getName()).getAttributes());
    }
    keep(current);
    return blobStore;
  }

  /**
   * Whether the store holds the blob.
   */
  public boolean existBlobFile(final BlobId blobId, final BlobStore blobStore) {
    return blobStore.exists(blobId);
  }

  /**
   * Writes the blob into the target store (a new blob there) and deletes it from the source; while the blob's
   * repository is being moved, the source blob stays until the asset names the new one ({@link #referenced}).
   *
   * @throws BlobInputStreamException when the blob's bytes cannot be read from the source
   */
  public Blob moveBlob(final BlobId blobId, final BlobStore source, final BlobStore target) {
    Blob blob = source.get(blobId);
    if (blob == null) {
      throw new BlobStoreException("Blob not found: " + blobId, blobId);
    }
    Blob moved;
    try (InputStream in = blob.getInputStream()) {
      moved = target.create(in, blob.getHeaders());
    }
    catch (IOException | BlobStoreException e) {
      if (!source.exists(blobId)) {
        throw new BlobInputStreamException("Blob " + blobId + " cannot be read: " + e.getMessage(), e, blobId);
      }
      throw e instanceof BlobStoreException bse ? bse : new BlobStoreException(e.getMessage(), e, blobId);
    }
    if (beingMoved(blob.getHeaders().get(REPO_NAME_HEADER))) {
      movedFrom.put(new BlobRef(target.getBlobStoreConfiguration().getName(), moved.getId()),
          new BlobRef(source.getBlobStoreConfiguration().getName(), blobId));
      return moved;
    }
    source.delete(blobId, "Moved to blob store " + target.getBlobStoreConfiguration().getName());
    return moved;
  }

  /**
   * The asset now names the blob: a blob it was moved from while its repository is being moved goes.
   */
  public void referenced(final BlobRef blobRef) {
    BlobRef from = movedFrom.remove(blobRef);
    BlobStore source = from != null ? get(from.getStore()) : null;
    if (source != null) {
      source.delete(from.getBlobId(), "Moved to blob store " + blobRef.getStore());
    }
  }

  private boolean beingMoved(final String repositoryName) {
    ChangeRepositoryBlobStoreStore moves = repositoryMoves != null ? repositoryMoves.getIfAvailable() : null;
    return repositoryName != null && moves != null && moves.findByRepositoryName(repositoryName) != null;
  }

  @org.springframework.beans.factory.annotation.Autowired
  public void setRepositoryMoves(final ObjectProvider<ChangeRepositoryBlobStoreStore> repositoryMoves) {
    this.repositoryMoves = repositoryMoves;
  }

  private static final String KIND = "blobstore";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  @org.springframework.beans.factory.annotation.Autowired
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    this.documents = documents;
  }

  /**
   * Makes the kept stores again (groups after the other stores); a kept store of a name already made updates it.
   */
  public void loadKept() {
    List<BlobStoreConfiguration> kept = new ArrayList<>(documents.browse(KIND, BlobStoreConfigurationData.class).values());
    kept.sort(java.util.Comparator.comparing(configuration -> BlobStoreGroup.TYPE.equalsIgnoreCase(configuration.getType())));
    for (BlobStoreConfiguration configuration : kept) {
      try {
        if (get(configuration.getName()) != null) {
          update(configuration);
        }
        else {
          create(configuration);
        }
      }
      catch (RuntimeException e) {
        org.slf4j.LoggerFactory.getLogger(BlobStoreManager.class)
            .error("Blob store {} could not be made again", configuration.getName(), e);
      }
    }
  }

  private void keep(final BlobStoreConfiguration configuration) {
    if (documents != null) {
      documents.save(KIND, configuration.getName(), configuration);
    }
  }
}
