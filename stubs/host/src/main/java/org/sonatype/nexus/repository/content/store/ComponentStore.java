/*
 * Stand-in for the host's component store: the components of a format's repositories in a content data store,
 * through the format's component DAO (the stand-in runs one node, clustered or not).
 */
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;

public class ComponentStore<T extends ComponentDAO>
    extends ContentStoreEventSupport<T>
{
  public ComponentStore(
      final DataSessionSupplier sessionSupplier,
      final boolean clustered,
      final String storeName,
      final Class<T> daoClass)
  {
    super(sessionSupplier, storeName, daoClass);
  }
}
