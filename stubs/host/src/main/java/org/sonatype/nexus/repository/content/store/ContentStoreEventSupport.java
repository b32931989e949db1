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

  /**
   * For a store of assets: the asset at the path of the content repository.
   */
  public java.util.Optional<org.sonatype.nexus.repository.content.Asset> readPath(
      final int repositoryId,
      final String path)
  {
    return ((AssetDAO) dao()).readPath(repositoryId, path).map(org.sonatype.nexus.repository.content.Asset.class::cast);
  }

  /**
   * For a store of assets: whether the repository has an asset at the path whose blob is the referenced one.
   */
  public boolean assetRecordsExist(
      final org.sonatype.nexus.blobstore.api.BlobRef blobRef,
      final String path,
      final String repositoryName)
  {
    org.sonatype.nexus.repository.Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      return false;
    }
    ContentFacet facet = repository.facet(ContentFacet.class);
    return readPath(facet.contentRepositoryId(), path)
        .flatMap(asset -> facet.assets().with(asset).blob())
        .map(assetBlob -> assetBlob.blobRef().equals(blobRef))
        .orElse(false);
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
