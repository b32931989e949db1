/*
 * Stand-in for the host's content facet base: a repository's content in its format's tables (its row found or
 * made by repository name at init) with blobs in the blob store its "storage" attributes name; the write
 * policy comes from storage.writePolicy (ALLOW when not set).
 */
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.configuration.validation.MissingBlobStoreException;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.content.store.ContentRepositoryData;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ContentFacetSupport
    extends FacetSupport
    implements ContentFacet
{
  private final FormatStoreManager formatStoreManager;

  private BlobStoreManager blobStoreManager;

  private EventManager eventManager;

  private WritePolicy writePolicy;

  private BlobStore blobStore;

  private int contentRepositoryId;

  protected ContentFacetSupport(final FormatStoreManager formatStoreManager) {
    this.formatStoreManager = formatStoreManager;
  }

  @Autowired
  public void setContentDependencies(final BlobStoreManager blobStoreManager, final EventManager eventManager) {
    this.blobStoreManager = blobStoreManager;
    this.eventManager = eventManager;
  }

  @Override
  protected void doValidate(final Configuration configuration) throws Exception {
    String blobStoreName = configuration.attributes("storage").get("blobStoreName", String.class);
    if (blobStoreName == null || blobStoreManager.get(blobStoreName) == null) {
      throw new MissingBlobStoreException(configuration.getRepositoryName(), blobStoreName);
    }
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    String policy = configuration.attributes("storage").get("writePolicy", String.class);
    writePolicy = policy != null ? WritePolicy.valueOf(policy.toUpperCase()) : WritePolicy.ALLOW;
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    blobStore = blobStoreManager.get(configuration.attributes("storage").get("blobStoreName", String.class));
    String name = configuration.getRepositoryName();
    ContentRepositoryData contentRepository = stores().contentRepositories().readContentRepository(name)
        .orElseGet(() -> {
          ContentRepositoryData created = new ContentRepositoryData();
          created.setConfigRepositoryId(name);
          stores().contentRepositories().createContentRepository(created);
          return created;
        });
    contentRepositoryId = contentRepository.getRepositoryId();
  }

  @Override
  public FluentAssets assets() {
    return new FluentAssetsImpl(this);
  }

  @Override
  public FluentComponents components() {
    return new FluentComponentsImpl(this);
  }

  @Override
  public FluentBlobs blobs() {
    return new FluentBlobsImpl(this);
  }

  @Override
  public int contentRepositoryId() {
    return contentRepositoryId;
  }

  protected WritePolicy getConfiguredWritePolicy() {
    return writePolicy;
  }

  /**
   * The write policy of an asset: the configured one.
   */
  protected WritePolicy writePolicy(final Asset asset) {
    return writePolicy;
  }

  FormatStoreManager stores() {
    return formatStoreManager;
  }

  BlobStore blobStore() {
    return blobStore;
  }

  BlobStore blobStore(final BlobRef blobRef) {
    return blobStoreManager.get(blobRef.getStore());
  }

  org.sonatype.nexus.repository.Repository repository() {
    return getRepository();
  }

  void post(final Object event) {
    eventManager.post(event);
  }
}
