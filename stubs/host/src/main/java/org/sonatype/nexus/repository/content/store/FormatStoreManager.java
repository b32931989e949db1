/*
 * Stand-in for the host's format store manager: a format's content DAOs, registered with the data store (their
 * tables "<format>_content_repository", "_component", "_asset_blob", "_asset", "_browse_node" made at start).
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

public class FormatStoreManager
{
  private final String format;

  private final ContentRepositoryDAO contentRepositories;

  private final ComponentDAO components;

  private final AssetBlobDAO assetBlobs;

  private final AssetDAO assets;

  private final BlobStoreManager blobStoreManager;

  private ObjectProvider<ContentStoreEventSupport<?>> formatStores;

  /**
   * The format's own asset and component stores where it registers them (else null), found when a repository's
   * content starts.
   */
  public ContentStoreEventSupport<?> assetStore;

  public ContentStoreEventSupport<?> componentStore;

  /**
   * The format's asset blobs.
   */
  public final AssetBlobStore<AssetBlobDAO> assetBlobStore;

  public FormatStoreManager(
      final String format,
      final Class<? extends ContentRepositoryDAO> contentRepositoryDAO,
      final Class<? extends ComponentDAO> componentDAO,
      final Class<? extends AssetDAO> assetDAO,
      final Class<? extends AssetBlobDAO> assetBlobDAO,
      final Class<? extends BrowseNodeDAO> browseNodeDAO,
      final MyBatisDataStore dataStore,
      final BlobStoreManager blobStoreManager)
  {
    this.format = format;
    Map<String, String> variables = Map.of("format", format);
    dataStore.register(contentRepositoryDAO, variables);
    dataStore.register(componentDAO, variables);
    dataStore.register(assetBlobDAO, variables);
    dataStore.register(assetDAO, variables);
    dataStore.register(browseNodeDAO, variables);
    this.contentRepositories = dataStore.access(contentRepositoryDAO);
    this.components = dataStore.access(componentDAO);
    this.assetBlobs = dataStore.access(assetBlobDAO);
    this.assets = dataStore.access(assetDAO);
    this.blobStoreManager = blobStoreManager;
    this.assetBlobStore = new AssetBlobStore<>(assetBlobs, blobStoreManager);
  }

  public String getFormat() {
    return format;
  }

  public ContentRepositoryDAO contentRepositories() {
    return contentRepositories;
  }

  public ComponentDAO components() {
    return components;
  }

  public AssetBlobDAO assetBlobs() {
    return assetBlobs;
  }

  public AssetDAO assets() {
    return assets;
  }

  /**
   * The asset blobs of the format in the named data store (the stand-in has one data store).
   */
  public AssetBlobStore<AssetBlobDAO> assetBlobStore(final String dataStoreName) {
    return new AssetBlobStore<>(assetBlobs, blobStoreManager);
  }

  @Autowired
  public void setFormatStores(final ObjectProvider<ContentStoreEventSupport<?>> formatStores) {
    this.formatStores = formatStores;
  }

  public void resolveStores() {
    if (formatStores != null && assetStore == null && componentStore == null) {
      assetStore = ownStore(AssetDAO.class);
      componentStore = ownStore(ComponentDAO.class);
      if (assetStore == null) {
        assetStore = new FormatAssetStore(this);
      }
    }
  }

  private ContentStoreEventSupport<?> ownStore(final Class<?> daoType) {
    return formatStores.stream()
        .filter(store -> store.getFormat().equals(format) && daoType.isAssignableFrom(store.getDaoClass()))
        .findFirst()
        .orElse(null);
  }

  /**
   * The store of this format, in the named content store, whose DAO is of the given type (registered by a
   * ContentStoreBeanDefinitionRegistryPostProcessorSupport qualified by the format).
   */
  @SuppressWarnings("unchecked")
  public <T extends ContentStoreEventSupport<?>> T formatStore(
      final String contentStoreName,
      final Class<? extends DataAccess> daoType)
  {
    return (T) formatStores.stream()
        .filter(store -> store.getFormat().equals(format) && store.getContentStoreName().equals(contentStoreName)
            && daoType.isAssignableFrom(store.getDaoClass()))
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("No " + daoType.getSimpleName() + " store for " + format));
  }
}
