/*
 * Stand-in for the host's content store base: a store of one DAO in the named data store (the stand-in has one).
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

public abstract class ContentStoreSupport<T extends ContentDataAccess>
    extends ComponentSupport
{
  private final DataSessionSupplier sessionSupplier;

  private final String storeName;

  private final Class<T> daoClass;

  protected ContentStoreSupport(
      final DataSessionSupplier sessionSupplier,
      final String storeName,
      final Class<T> daoClass)
  {
    this.sessionSupplier = sessionSupplier;
    this.storeName = storeName;
    this.daoClass = daoClass;
  }

  public String getStoreName() {
    return storeName;
  }

  protected T dao() {
    return sessionSupplier.access(daoClass, Map.of());
  }
}
