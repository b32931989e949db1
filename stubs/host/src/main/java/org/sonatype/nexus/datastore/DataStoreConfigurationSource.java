/*
 * Stand-in for the host's data store API: a place the configurations of data stores come from (a file, the
 * environment, system properties); the data store manager asks the sources in their order.
 */
package org.sonatype.nexus.datastore;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.api.DataStoreConfiguration;

public interface DataStoreConfigurationSource
{
  String getName();

  boolean isModifiable();

  Iterable<String> browseStoreNames();

  /**
   * The configuration of the store, null when this source has none.
   */
  @Nullable
  DataStoreConfiguration load(String storeName);

  void save(DataStoreConfiguration configuration);

  void delete(DataStoreConfiguration configuration);
}
