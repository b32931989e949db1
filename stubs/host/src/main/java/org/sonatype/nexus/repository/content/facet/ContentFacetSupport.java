/*
 * Stand-in for the host's content facet base: a repository's content in its format's tables (its row found or
 * made by repository name at init) with blobs in the blob store its "storage" attributes name; the write
 * policy comes from storage.writePolicy (ALLOW when not set).
 */
package org.sonatype.nexus.repository.content.facet;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.QualifierUtil;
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
import org.sonatype.nexus.repository.mime.ContentValidator;
import org.sonatype.nexus.repository.mime.DefaultContentValidator;
import org.sonatype.nexus.repository.move.RepositoryMoveService;
import org.sonatype.nexus.repository.search.normalize.VersionNormalizerService;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ContentFacetSupport
    extends FacetSupport
    implements ContentFacet
{
  private static final VersionNormalizerService VERSION_NORMALIZER = new VersionNormalizerService();

  private final FormatStoreManager formatStoreManager;

  private BlobStoreManager blobStoreManager;

  private EventManager eventManager;

  private WritePolicy writePolicy;

  private BlobStore blobStore;

  private int contentRepositoryId;

  private Map<String, ContentValidator> contentValidators = Map.of();

  private ContentValidator defaultContentValidator;

  private boolean strictContentTypeValidation;

  private RepositoryMoveService repositoryMoveService;

  protected ContentFacetSupport(final FormatStoreManager formatStoreManager) {
    this.formatStoreManager = formatStoreManager;
  }

  @Autowired
  public void setContentDependencies(final BlobStoreManager blobStoreManager, final EventManager eventManager) {
    this.blobStoreManager = blobStoreManager;
    this.eventManager = eventManager;
  }

  @Autowired(required = false)
  public void setRepositoryMoveService(final RepositoryMoveService repositoryMoveService) {
    this.repositoryMoveService = repositoryMoveService;
  }

  @Autowired
  public void setContentValidators(final List<ContentValidator> contentValidators,
                                   final DefaultContentValidator defaultContentValidator)
  {
    this.contentValidators = QualifierUtil.buildQualifierBeanMap(contentValidators);
    this.defaultContentValidator = defaultContentValidator;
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
    strictContentTypeValidation = Boolean.TRUE.equals(
        configuration.attributes("storage").get("strictContentTypeValidation", Boolean.class));
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    formatStoreManager.resolveStores();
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

  @Override
  public org.sonatype.nexus.common.collect.NestedAttributesMap attributes() {
    return contentRepository().getAttributes();
  }

  @Override
  public org.sonatype.nexus.common.collect.NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  @Override
  public ContentFacet withAttribute(final String key, final Object value) {
    return attributes(org.sonatype.nexus.repository.content.AttributeOperation.SET, key, value);
  }

  /**
   * Only REMOVE is handled separately here. Every other operation, APPEND and OVERLAY included,
   * replaces the stored value with the one given. The host's facet instead applies each kind of
   * change to the stored value.
   */
  @Override
  public ContentFacet attributes(
      final org.sonatype.nexus.repository.content.AttributeOperation change,
      final String key,
      final Object value)
  {
    ContentRepositoryData contentRepository = contentRepository();
    if (change == org.sonatype.nexus.repository.content.AttributeOperation.REMOVE) {
      contentRepository.getAttributes().remove(key);
    }
    else {
      contentRepository.getAttributes().set(key, value);
    }
    stores().contentRepositories().updateContentRepositoryAttributes(contentRepository);
    if (eventManager != null) {
      eventManager.post(
          new org.sonatype.nexus.repository.content.event.repository.ContentRepositoryAttributesEvent(getRepository()));
    }
    return this;
  }

  private ContentRepositoryData contentRepository() {
    return stores().contentRepositories().readContentRepository(getRepository().getName()).orElseThrow();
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

  /**
   * Orders the versions of the repository's format.
   */
  protected VersionNormalizerService versionNormalizerService() {
    return VERSION_NORMALIZER;
  }

  /**
   * The node whose blob references this content writes (the stand-in has a single node).
   */
  public String nodeName() {
    return "nexus";
  }

  public FormatStoreManager stores() {
    return formatStoreManager;
  }

  BlobStore blobStore() {
    return blobStore;
  }

  BlobStore blobStore(final BlobRef blobRef) {
    return blobStoreManager.get(blobRef.getStore());
  }

  /**
   * The blob of the reference from the store the repository is being moved from; null when it is not being moved.
   */
  Blob blobBeingMoved(final BlobRef blobRef) {
    return repositoryMoveService != null ? repositoryMoveService.getIfBeingMoved(blobRef, getRepository().getName())
        : null;
  }

  protected org.sonatype.nexus.repository.Repository repository() {
    return getRepository();
  }

  /**
   * The content type of the bytes stored at the path, as the validator of the repository's format (else the
   * default one) tells it; with strict validation, content not of the type it should be is refused.
   */
  String determineContentType(final String path, final TempBlob blob, final String declaredContentType)
      throws IOException
  {
    if (defaultContentValidator == null) {
      return declaredContentType;
    }
    return contentValidators.getOrDefault(getRepository().getFormat().getValue(), defaultContentValidator)
        .determineContentType(strictContentTypeValidation, blob::get, null, path, declaredContentType);
  }

  void post(final Object event) {
    eventManager.post(event);
  }
}
