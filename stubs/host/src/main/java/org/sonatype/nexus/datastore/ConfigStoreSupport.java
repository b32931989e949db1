/*
 * Stand-in for the host's configuration store base: a store of one DAO (its type parameter) in the data store,
 * registered on first use.
 */
package org.sonatype.nexus.datastore;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

public abstract class ConfigStoreSupport<T extends DataAccess>
    extends ComponentSupport
{
  private final DataSessionSupplier sessionSupplier;

  private T dao;

  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = sessionSupplier;
  }

  @SuppressWarnings("unchecked")
  protected synchronized T dao() {
    if (dao == null) {
      Class<T> daoClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(ClassUtils.getUserClass(getClass()),
          ConfigStoreSupport.class);
      dao = sessionSupplier.access(daoClass, java.util.Map.of());
    }
    return dao;
  }
}
