/*
 * Stand-in for the host's data store manager: the stand-in has one data store, "nexus" (the MyBatis store), with
 * the configuration a data store configuration source gave it (else a local one, whose changed settings are kept in
 * the data folder's datastore-nexus.properties).
 */
package org.sonatype.nexus.datastore.api;

import java.util.List;

import javax.sql.DataSource;

import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataStoreManager
{
  public static final String DEFAULT_DATASTORE_NAME = "nexus";

  private final DataStore<?> dataStore;

  private volatile DataStoreConfiguration configuration;

  /**
   * Where the local configuration's settings are kept; null when a configuration source gives the configuration.
   */
  private final java.nio.file.Path localFile;

  public DataStoreManager(
      final MyBatisDataStore myBatisDataStore,
      @Value("${nexus.data.dir}") final String dataDir) throws java.io.IOException
  {
    DataStoreConfiguration configuration = myBatisDataStore.getStoreConfiguration();
    this.localFile = configuration == null ? java.nio.file.Path.of(dataDir, "datastore-nexus.properties") : null;
    if (configuration == null) {
      configuration = new DataStoreConfiguration();
      configuration.setName(DEFAULT_DATASTORE_NAME);
      configuration.setType("jdbc");
      configuration.setSource("local");
      if (java.nio.file.Files.exists(localFile)) {
        java.util.Properties saved = new java.util.Properties();
        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(localFile)) {
          saved.load(reader);
        }
        for (String key : saved.stringPropertyNames()) {
          configuration.getAttributes().put(key, saved.getProperty(key));
        }
      }
    }
    this.configuration = configuration;
    this.dataStore = new DataStore<Object>()
    {
      @Override
      public DataStoreConfiguration getConfiguration() {
        return DataStoreManager.this.configuration;
      }

      @Override
      public DataSource getDataSource() {
        return myBatisDataStore.getDataSource();
      }
    };
  }

  public Iterable<DataStore<?>> browse() {
    return List.of(dataStore);
  }

  public java.util.Optional<DataStore<?>> get(final String storeName) {
    return exists(storeName) ? java.util.Optional.of(dataStore) : java.util.Optional.empty();
  }

  public boolean exists(final String storeName) {
    return DEFAULT_DATASTORE_NAME.equals(storeName);
  }

  /**
   * The stand-in keeps one data store: no other can be made.
   */
  public DataStore<?> create(final DataStoreConfiguration newConfiguration) {
    throw new UnsupportedOperationException("The server keeps its data in the one data store "
        + DEFAULT_DATASTORE_NAME);
  }

  /**
   * Takes the store's new configuration; a local one is saved, and its connection settings apply from the next start.
   */
  public DataStore<?> update(final DataStoreConfiguration newConfiguration) throws java.io.IOException {
    if (!exists(newConfiguration.getName())) {
      throw new IllegalArgumentException("No data store " + newConfiguration.getName());
    }
    if (localFile != null) {
      java.util.Properties saved = new java.util.Properties();
      newConfiguration.getAttributes().forEach((key, value) -> {
        if (value != null) {
          saved.setProperty(key, value);
        }
      });
      try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(localFile)) {
        saved.store(writer, null);
      }
    }
    this.configuration = newConfiguration;
    return dataStore;
  }

  /**
   * The one data store holds the server's data: it cannot be deleted.
   */
  public void delete(final String storeName) {
    throw new UnsupportedOperationException("The data store " + storeName + " holds the server's data");
  }
}
