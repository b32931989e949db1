/*
 * Stand-in for the host's content store base: a store of one format's DAO in a content data store; the DAO is
 * registered under the format (its template variable) on first use. Events it posts about content repositories
 * are told the format and the repository.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.Map;
import java.util.function.Supplier;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ContentStoreEventSupport<T extends ContentDataAccess>
    extends ComponentSupport
{
  private final DataSessionSupplier sessionSupplier;

  private final String contentStoreName;

  private final Class<T> daoClass;

  private String format = "";

  private EventManager eventManager;

  private RepositoryManager repositoryManager;

  private T dao;

  protected ContentStoreEventSupport(
      final DataSessionSupplier sessionSupplier,
      final String contentStoreName,
      final Class<T> daoClass)
  {
    this.sessionSupplier = sessionSupplier;
    this.contentStoreName = contentStoreName;
    this.daoClass = daoClass;
  }

  @Autowired
  public void setEventDependencies(final EventManager eventManager, final RepositoryManager repositoryManager) {
    this.eventManager = eventManager;
    this.repositoryManager = repositoryManager;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public String getFormat() {
    return format;
  }

  public String getContentStoreName() {
    return contentStoreName;
  }

  public Class<T> getDaoClass() {
    return daoClass;
  }

  protected synchronized T dao() {
    if (dao == null) {
      dao = sessionSupplier.access(daoClass, Map.of("format", format));
    }
    return dao;
  }

  protected void postCommitEvent(final Supplier<?> eventSupplier) {
    Object event = eventSupplier.get();
    if (event instanceof ContentStoreEvent contentEvent) {
      contentEvent.setFormat(format, repository(contentEvent.getContentRepositoryId()));
    }
    eventManager.post(event);
  }

  private Repository repository(final int contentRepositoryId) {
    for (Repository repository : repositoryManager.browse()) {
      if (repository.getFormat().getValue().equals(format) && repository.optionalFacet(ContentFacet.class)
          .filter(facet -> facet.contentRepositoryId() == contentRepositoryId).isPresent()) {
        return repository;
      }
    }
    return null;
  }
}
