/*
 * Stand-in for the host's data store manager: the stand-in has one data store, "nexus" (the MyBatis store), with
 * the configuration a data store configuration source gave it (else a local one).
 */
package org.sonatype.nexus.datastore.api;

import java.util.List;

import javax.sql.DataSource;

import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.springframework.stereotype.Component;

@Component
public class DataStoreManager
{
  public static final String DEFAULT_DATASTORE_NAME = "nexus";

  private final DataStore<?> dataStore;

  private volatile DataStoreConfiguration configuration;

  public DataStoreManager(final MyBatisDataStore myBatisDataStore) {
    DataStoreConfiguration configuration = myBatisDataStore.getStoreConfiguration();
    if (configuration == null) {
      configuration = new DataStoreConfiguration();
      configuration.setName(DEFAULT_DATASTORE_NAME);
      configuration.setType("jdbc");
      configuration.setSource("local");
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
   * Takes the store's new configuration; its connection settings apply from the next start.
   */
  public DataStore<?> update(final DataStoreConfiguration newConfiguration) {
    if (!exists(newConfiguration.getName())) {
      throw new IllegalArgumentException("No data store " + newConfiguration.getName());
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
