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

  private org.sonatype.nexus.common.event.EventManager eventManager;

  @org.springframework.beans.factory.annotation.Autowired
  public void setEventManager(final org.sonatype.nexus.common.event.EventManager eventManager) {
    this.eventManager = eventManager;
  }

  /**
   * Posts the event of a change once it is committed: at once, as each DAO call of the stand-in commits itself.
   */
  protected void postCommitEvent(final java.util.function.Supplier<?> eventSupplier) {
    if (eventManager != null) {
      eventManager.post(eventSupplier.get());
    }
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
