/*
 * Stand-in for the host's format store manager: a format's content DAOs, registered with the data store (their
 * tables "<format>_content_repository", "_component", "_asset_blob", "_asset", "_browse_node" made at start).
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Map;

import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

public class FormatStoreManager
{
  private final String format;

  private final ContentRepositoryDAO contentRepositories;

  private final ComponentDAO components;

  private final AssetBlobDAO assetBlobs;

  private final AssetDAO assets;

  public FormatStoreManager(
      final String format,
      final Class<? extends ContentRepositoryDAO> contentRepositoryDAO,
      final Class<? extends ComponentDAO> componentDAO,
      final Class<? extends AssetDAO> assetDAO,
      final Class<? extends AssetBlobDAO> assetBlobDAO,
      final Class<? extends BrowseNodeDAO> browseNodeDAO,
      final MyBatisDataStore dataStore)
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
}
