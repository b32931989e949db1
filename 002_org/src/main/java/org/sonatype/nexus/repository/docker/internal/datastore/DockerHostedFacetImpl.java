/*
 * Serves the V1 and V2 registry calls of a hosted Docker repository on top of its Docker content
 * facet. Blob uploads go to an upload manager built at init from the configured blob store. On
 * completion they are checked against their SHA-256 and stored under the blob path. Manifests are
 * hashed, parsed, optionally validated, and stored under their digest path. When tagged, they are
 * stored again under the tag path as the asset of a name and tag component. Reads attach the
 * stored digest to the returned content. Writes consult the storage write policy and the content
 * director's redeploy rule.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.google.common.collect.Range;
import com.google.common.hash.Hashing;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.director.ContentDirector;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.DockerPathEnabledRepositories;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.InvalidUploadRangeException;
import org.sonatype.nexus.repository.docker.internal.MediaType;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.UploadManagerImpl;
import org.sonatype.nexus.repository.docker.internal.V2Error;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestConfig;
import org.sonatype.nexus.repository.docker.internal.V2ManifestConfigDowngrader;
import org.sonatype.nexus.repository.docker.internal.V2ManifestSchema2;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.V2TagListResult;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.CONTENT_DIGEST;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.DOCKER;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.IMAGE_NAME;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.LAYER_ID;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.blobPath;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.manifestPath;

/**
 * A Docker hosted repository: blob uploads kept in its blob store until complete, blobs and manifests by digest,
 * tags as components of the image; a manifest is taken when the blobs and manifests it names are there. The V1
 * API's documents are kept at their paths. Getters answer null for what is not there.
 */
@Component
@Scope("prototype")
public class DockerHostedFacetImpl
    extends FacetSupport
    implements DockerHostedFacet
{
  /**
   * Algorithm name for every digest this class computes. Uploaded blobs are accepted only under a
   * digest of this algorithm.
   */
  private static final String SHA256 = "sha256";

  private final V2ManifestUtil v2ManifestUtil;

  private final V2ManifestConfigDowngrader downgrader;

  private final BlobStoreManager blobStoreManager;

  private final ContentDirector contentDirector;

  private final Provider<DockerAssetSearch> assetSearch;

  /**
   * Set in doInit rather than in the constructor because it needs the configured blob store name.
   * Every upload method depends on init having run first.
   */
  private UploadManager uploadManager;

  @Inject
  public DockerHostedFacetImpl(
      final V2ManifestUtil v2ManifestUtil,
      final V2ManifestConfigDowngrader downgrader,
      final BlobStoreManager blobStoreManager,
      @Qualifier(DockerFormat.NAME) final ContentDirector contentDirector,
      final Provider<DockerAssetSearch> assetSearch)
  {
    this.v2ManifestUtil = v2ManifestUtil;
    this.downgrader = downgrader;
    this.blobStoreManager = blobStoreManager;
    this.contentDirector = contentDirector;
    this.assetSearch = assetSearch;
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    String blobStoreName = configuration.attributes("storage").get("blobStoreName", String.class);
    // The supplier calls the blob store manager each time it is used rather than capturing a store
    // once at init.
    uploadManager = new UploadManagerImpl(() -> blobStoreManager.get(blobStoreName));
  }

  @Override
  protected void doStart() throws Exception {
    // The name stays registered while the facet runs and is removed again on stop.
    DockerPathEnabledRepositories.add(getRepository().getName());
  }

  @Override
  protected void doStop() throws Exception {
    DockerPathEnabledRepositories.remove(getRepository().getName());
  }

  private DockerContentFacet content() {
    return facet(DockerContentFacet.class);
  }

  // V1

  @Override
  public Content getLayerAncestry(final String imageId) {
    // A V1 image keeps up to three assets under /v1/images/<id>/: ancestry, json and layer, for
    // example /v1/images/abc/ancestry. A missing one gives null.
    return content().get(v1ImagePath(imageId, "ancestry")).orElse(null);
  }

  @Override
  public Content getLayerMetadata(final String imageId) {
    return content().get(v1ImagePath(imageId, "json")).orElse(null);
  }

  @Override
  public void putLayerMetadata(final String layerId, final Payload content) throws IOException {
    importV1LayerMetadata(layerId, content);
  }

  @Override
  public Content getLayerContent(final String imageId) {
    return content().get(v1ImagePath(imageId, "layer")).orElse(null);
  }

  @Override
  public void putLayerContent(final String layerId, final Payload content) throws IOException {
    importV1LayerContent(layerId, content);
  }

  @Override
  public void putLayerContent(final String layerId, final Payload content, final File packageFile) throws IOException {
    importV1LayerContent(layerId, content, packageFile);
  }

  @Override
  public void putLayerChecksum(final String layerId, final String checksum) {
    // The checksum is added to the docker attributes of an already stored layer. When no layer is
    // stored under that id, nothing happens and no error is raised.
    content().findAsset(v1ImagePath(layerId, "layer"))
        .ifPresent(layer -> layer.withAttribute(DOCKER, Map.of("checksum", checksum)));
  }

  @Override
  public Content getImagesIndex(final String tag) {
    return content().get(v1ImagesPath(tag)).orElse(null);
  }

  @Override
  public void putImagesIndex(final String tag, final Payload content) throws IOException {
    importV1ImagesIndex(tag, content);
  }

  @Override
  public Content getTag(final String imageName, final String tag) {
    return content().get(v1TagPath(imageName, tag)).orElse(null);
  }

  /**
   * The V1 tags of the image, tag to image id; null when it has none.
   */
  @Override
  public Content getTags(final String imageName) throws IOException {
    Map<String, String> tags = new HashMap<>();
    // versions with an empty namespace lists the tags stored for the image. Each one's component
    // is then looked up again to read its layer id.
    for (String tag : content().components().versions("", imageName)) {
      content().components().name(imageName).version(tag).find()
          .map(component -> component.attributes().child(DOCKER).get(LAYER_ID, String.class))
          .ifPresent(layerId -> tags.put(tag, layerId));
    }
    // Tags whose component has no layer id, such as those made by putManifest, are left out. For
    // example, tags latest and 1.0 where only latest came through V1 give {"latest": "<id>"}.
    return tags.isEmpty() ? null : json(tags);
  }

  /**
   * Stores the tag document (the image id as a JSON string); the layers of the image are not kept.
   */
  @Override
  public void putTag(final String imageName, final String tag, final Map<String, String> layers, final Payload content)
      throws IOException
  {
    importV1Tag(imageName, tag, content);
  }

  // V2 manifests

  @Nullable
  @Override
  public Content getManifestByTag(final String imageName, final String tag, final V2Manifest.SchemaVersion schemaVersion)
      throws IOException
  {
    // The tag path holds its own copy of the manifest bytes, so it is read directly without going
    // through the digest path.
    Optional<FluentAsset> asset = content().findAsset(manifestPath(imageName, tag));
    if (asset.isEmpty()) {
      return null;
    }
    Content manifest = withDigest(asset.get());
    // Only a stored schema 2 image manifest is converted for a schema 1 client. Any other stored
    // media type is returned as it is, even to a schema 1 client.
    if (schemaVersion == V2Manifest.SchemaVersion.Schema1
        && MediaType.MANIFEST_V2.value().equals(manifest.getContentType())) {
      return downgrade(manifest, imageName, tag);
    }
    return manifest;
  }

  @Nullable
  @Override
  public Content getManifestByDigest(final String imageName, final DockerDigest digest) {
    return content().findAsset(manifestPath(imageName, digest)).map(this::withDigest).orElse(null);
  }

  @Override
  public void deleteTag(final String imageName, final String tag) {
    // An unknown tag is reported as ManifestUnknownByTag, and the digest copy of the manifest
    // stays.
    FluentAsset asset = content().findAsset(manifestPath(imageName, tag))
        .orElseThrow(() -> new V2Exception.ManifestUnknownByTag(imageName, tag));
    deleteTagAsset(asset);
  }

  /**
   * Deletes the manifest and the tags that name it.
   */
  @Override
  public void deleteManifestByDigest(final String imageName, final DockerDigest digest) {
    FluentAsset manifest = content().findAsset(manifestPath(imageName, digest))
        .orElseThrow(() -> new V2Exception.ManifestUnknownByDigest(imageName, digest));
    // Every tag path the search finds for this digest, image and repository is deleted before the
    // digest asset. A found path with no stored asset is skipped.
    for (String tagPath : assetSearch.get().findByContentDigest(digest, imageName, getRepository().getName())) {
      content().findAsset(tagPath).ifPresent(this::deleteTagAsset);
    }
    manifest.delete();
  }

  private void deleteTagAsset(final FluentAsset asset) {
    // The component is captured before the delete so it can be checked afterwards. It is removed
    // only if it then holds no assets, so a component that also holds a V1 tag document stays.
    Optional<FluentComponent> component = asset.component().map(content().components()::with);
    asset.delete();
    component.filter(tag -> tag.assets().isEmpty()).ifPresent(FluentComponent::delete);
  }

  @Override
  public Content putManifestByTag(final String name, final String tag, final Payload content, final boolean validate)
      throws IOException
  {
    return putManifest(name, tag, null, content, validate);
  }

  @Override
  public Content putManifestByDigest(
      final String name,
      final DockerDigest digest,
      final Payload content,
      final boolean validate) throws IOException
  {
    return putManifest(name, null, digest, content, validate);
  }

  @Override
  public Content importManifestByDigest(final String name, final DockerDigest digest, final Payload content)
      throws IOException
  {
    // Imports never validate. Name, tag and referenced blobs are taken as given, but the digest
    // and write checks of putManifest still apply.
    return putManifest(name, null, digest, content, false);
  }

  @Override
  public Content importManifestByTag(final String name, final String tag, final Payload content) throws IOException {
    return putManifest(name, tag, null, content, false);
  }

  /**
   * Stores the manifest by its digest and, given a tag, as the tag's component; when validated, its name and tag
   * must match and every blob and manifest it names must be there.
   */
  private Content putManifest(
      final String name,
      @Nullable final String tag,
      @Nullable final DockerDigest expected,
      final Payload payload,
      final boolean validate) throws IOException
  {
    // The whole manifest is held in memory because the same bytes are hashed, parsed and stored up
    // to twice.
    byte[] bytes = read(payload);
    // The digest is the SHA-256 of the exact bytes received, so any reformatting of a manifest
    // gives it a different digest.
    DockerDigest digest = new DockerDigest(SHA256, Hashing.sha256().hashBytes(bytes).toString());
    // For example, a push to sha256:aa whose bytes hash to sha256:bb fails with DIGEST_INVALID
    // before anything is parsed or stored.
    if (expected != null && !expected.equals(digest)) {
      throw new V2Exception(V2Error.DIGEST_INVALID.withDetail("manifest digest is " + digest + ", not " + expected));
    }
    V2Manifest manifest = v2ManifestUtil.readManifest(() -> new ByteArrayInputStream(bytes), name,
        payload.getContentType());
    if (validate) {
      v2ManifestUtil.validateManifest(getRepository(), name, tag, manifest);
      // A referenced digest that the manifest lists as a child manifest must be stored under this
      // image's manifest path. Any other digest must be stored as a blob, so an index is taken
      // only after its child manifests are pushed.
      List<DockerDigest> listed = manifest.getListedManifests();
      for (DockerDigest referenced : manifest.referencedDigests()) {
        String path = listed.contains(referenced) ? manifestPath(name, referenced) : blobPath(referenced);
        if (content().findAsset(path).isEmpty()) {
          throw new V2Exception(V2Error.MANIFEST_BLOB_UNKNOWN.withDetail(referenced.toString()));
        }
      }
    }
    // The tag asset goes to the redeploy check only when the tag already exists with a different
    // digest. A new tag, or a re-push of identical bytes, passes null, so only the write policy is
    // checked.
    Optional<FluentAsset> tagged = tag == null ? Optional.empty() : content().findAsset(manifestPath(name, tag));
    ensureWritable(tagged.filter(asset -> !digest.toString().equals(contentDigest(asset))).orElse(null));
    // The media type comes from the manifest field or, failing that, from the request content
    // type, as readManifest resolved it. Only when both are missing does it fall back to the
    // default of the schema version.
    String mediaType = manifest.getMediaType() != null ? manifest.getMediaType()
        : manifest.getSchemaVersion() == V2Manifest.SchemaVersion.Schema1 ? MediaType.MANIFEST_V1.value()
            : MediaType.MANIFEST_V2.value();
    Map<String, Object> attributes = Map.of(CONTENT_DIGEST, digest.toString());
    // The digest copy has no component. That is what marks a manifest as untagged for garbage
    // collection.
    FluentAsset byDigest = store(manifestPath(name, digest), AssetKind.MANIFEST, new BytesPayload(bytes, mediaType),
        attributes, null);
    // A push by digest ends here, with no tag created or touched.
    if (tag == null) {
      return withDigest(byDigest);
    }
    // getOrCreate reuses an existing component of this name and tag. Pushing the same tag again
    // therefore keeps one component per tag.
    FluentComponent component = content().components().name(name).version(tag)
        .attributes(DOCKER, Map.of(IMAGE_NAME, name)).getOrCreate();
    // The tag asset carries the same bytes and content digest as the digest copy, so reads by tag
    // and by digest report the same digest.
    return withDigest(store(manifestPath(name, tag), AssetKind.MANIFEST, new BytesPayload(bytes, mediaType),
        attributes, component));
  }

  /**
   * Refuses writes where the write policy denies them, and a changed tag where redeploying is refused.
   */
  private void ensureWritable(@Nullable final FluentAsset changedTag) {
    // The comparison ignores case. A missing policy is null and does not match DENY.
    String policy = getRepository().getConfiguration().attributes("storage").get("writePolicy", String.class);
    if (WritePolicy.DENY.name().equalsIgnoreCase(policy)) {
      throw new V2Exception(V2Error.DENIED.withDetail("repository " + getRepository().getName() + " is read-only"));
    }
    // A changed tag asset without a component skips the redeploy check.
    if (changedTag != null && changedTag.component().isPresent()
        && !contentDirector.redeployAllowed(getRepository(), changedTag.component().get()))
    {
      throw new V2Exception(V2Error.DENIED.withDetail("tag " + changedTag.component().get().version()
          + " of " + changedTag.component().get().name() + " cannot be deployed again"));
    }
  }

  /**
   * The manifest as a schema 1 manifest made from its schema 2 form and its image configuration.
   */
  private Content downgrade(final Content manifest, final String name, final String tag) throws IOException {
    V2ManifestSchema2 schema2;
    try (InputStream in = manifest.openInputStream()) {
      schema2 = mapper.readValue(in, V2ManifestSchema2.class);
    }
    // The schema 1 form needs the image configuration, read from the config blob in this
    // repository. When that blob is absent, the request fails as BlobNotFound.
    Content config = getBlob(DockerDigest.parse(schema2.config().digest()));
    if (config == null) {
      throw new V2Exception.BlobNotFound(DockerDigest.parse(schema2.config().digest()));
    }
    V2ManifestConfig manifestConfig;
    try (InputStream in = config.openInputStream()) {
      manifestConfig = mapper.readValue(in, V2ManifestConfig.class);
    }
    // The downgraded result is turned into a tree so that its history entries can be rewritten
    // before it is serialised.
    ObjectNode document = mapper.valueToTree(downgrader.downgrade(manifestConfig, schema2, name, tag));
    // the downgrader gives each v1Compatibility escaped for a JSON string already: it is written as it is
    for (JsonNode history : document.withArray("history")) {
      ((ObjectNode) history).putRawValue("v1Compatibility",
          new RawValue("\"" + history.get("v1Compatibility").asText() + "\""));
    }
    byte[] schema1 = mapper.writeValueAsBytes(document);
    Content downgraded = new Content(new BytesPayload(schema1, MediaType.MANIFEST_V1.value()));
    // The digest is computed over the newly written schema 1 bytes, so it differs from the digest
    // of the stored schema 2 manifest.
    downgraded.getAttributes().set(DockerDigest.class,
        new DockerDigest(SHA256, Hashing.sha256().hashBytes(schema1).toString()));
    return downgraded;
  }

  // V2 blobs and uploads

  @Nullable
  @Override
  public Content getBlob(final DockerDigest digest) {
    return content().findAsset(blobPath(digest)).map(this::withDigest).orElse(null);
  }

  @Override
  public void deleteBlob(final DockerDigest digest) {
    // Only the blob asset is deleted. Manifests that name the digest are left as they are.
    content().findAsset(blobPath(digest)).orElseThrow(() -> new V2Exception.BlobNotFound(digest)).delete();
  }

  @Override
  public String beginBlobUpload(final String name) throws IOException {
    // The write policy is checked when an upload begins. Chunk and completion calls do not check
    // it again.
    ensureWritable(null);
    return uploadManager.startUpload(name).getUuid();
  }

  @Override
  public Range<Long> uploadBlobRange(
      final String name,
      final String uploadId,
      final Optional<Range<Long>> range,
      final Payload content) throws IOException
  {
    try {
      // An InvalidUploadRangeException keeps its message as the BLOB_UPLOAD_INVALID detail. An
      // IllegalStateException is reported as an unknown upload id.
      return uploadManager.add(name, uploadId, range, content);
    }
    catch (InvalidUploadRangeException e) {
      throw new V2Exception(V2Error.BLOB_UPLOAD_INVALID.withDetail(e.getMessage()));
    }
    catch (IllegalStateException e) {
      throw uploadUnknown(uploadId);
    }
  }

  /**
   * Completes the upload with the payload, writes its bytes to the file and stores the blob from it.
   */
  @Override
  public UploadCompletion completeBlobUpload(
      final File packageFile,
      final String name,
      final String uploadId,
      final DockerDigest digest,
      final Payload blobToComplete) throws IOException
  {
    // This completion passes no range, only the final payload.
    Upload upload = complete(name, uploadId, Optional.empty(), blobToComplete);
    try {
      // The completed upload is first copied to the file, and the blob is then ingested from the
      // file. The caller's file ends up holding the blob's bytes.
      try (InputStream in = upload.getInputStream(); OutputStream out = Files.newOutputStream(packageFile.toPath())) {
        in.transferTo(out);
      }
      try (InputStream in = Files.newInputStream(packageFile.toPath())) {
        return storeBlob(digest, in);
      }
    }
    finally {
      // Cleanup runs whether storing succeeds or fails, including on a digest mismatch.
      upload.cleanup();
    }
  }

  @Override
  public UploadCompletion completeBlobUpload(
      final String uploadId,
      final String name,
      final DockerDigest digest,
      final Optional<Range<Long>> range,
      final Payload blobToCommit) throws IOException
  {
    // Unlike the file variant, the blob is ingested straight from the upload stream, and the range
    // is passed on to the upload manager.
    Upload upload = complete(name, uploadId, range, blobToCommit);
    try (InputStream in = upload.getInputStream()) {
      return storeBlob(digest, in);
    }
    finally {
      upload.cleanup();
    }
  }

  private Upload complete(
      final String name,
      final String uploadId,
      final Optional<Range<Long>> range,
      final Payload payload) throws IOException
  {
    try {
      return uploadManager.complete(name, uploadId, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      throw new V2Exception(V2Error.BLOB_UPLOAD_INVALID.withDetail(e.getMessage()));
    }
    catch (IllegalStateException e) {
      throw uploadUnknown(uploadId);
    }
  }

  /**
   * Stores the bytes as the blob of the digest, which must be their SHA-256.
   */
  private UploadCompletion storeBlob(final DockerDigest digest, final InputStream in) {
    // The bytes are ingested into a temporary blob first, so they are hashed before any asset is
    // saved.
    try (TempBlob blob = content().blobs().ingest(in, null, HASH_ALGORITHMS)) {
      String sha256 = blob.getHashes().get(HashAlgorithm.SHA256).toString();
      // The digest must name sha256 and equal the computed hash. A sha512 digest or a mistyped
      // hash fails here, and no asset is saved.
      if (!SHA256.equals(digest.algorithm()) || !sha256.equals(digest.hash())) {
        throw new V2Exception(V2Error.DIGEST_INVALID.withDetail("content digest is sha256:" + sha256));
      }
      // The asset has no component, so blobs never show up as tags or in the catalog.
      content().assets().path(blobPath(digest)).kind(AssetKind.BLOB.name()).blob(blob)
          .attributes(DOCKER, Map.of(CONTENT_DIGEST, digest.toString())).save();
      return new UploadCompletion(digest, blob.getBlob().getMetrics().getContentSize());
    }
  }

  @Override
  public void deleteUpload(final String name, final String uploadId) throws IOException {
    try {
      uploadManager.cancel(name, uploadId);
    }
    catch (IllegalStateException e) {
      throw uploadUnknown(uploadId);
    }
  }

  @Override
  public void purgeUploads(final Duration olderThan) {
    uploadManager.purgeUploads(olderThan);
  }

  @Override
  public long getBlobUploadProgress(final String name, final String uploadId) throws IOException {
    try {
      return uploadManager.offset(name, uploadId);
    }
    catch (IllegalStateException e) {
      throw uploadUnknown(uploadId);
    }
  }

  /**
   * Shared by every upload call that gets an IllegalStateException from the upload manager, with
   * the id in the detail.
   */
  private static V2Exception uploadUnknown(final String uploadId) {
    return new V2Exception(V2Error.BLOB_UPLOAD_UNKNOWN.withDetail("upload " + uploadId + " not found"));
  }

  // V2 listings

  /**
   * The names of the repository's images.
   */
  @Override
  public Content getCatalog() throws IOException {
    Set<String> names = new TreeSet<>();
    // Every component counts, V1 tags included. The TreeSet drops duplicate names and sorts them,
    // so the catalog is returned in name order.
    Continuations.streamOf(content().components()::browse).forEach(component -> names.add(component.name()));
    return json(Map.of("repositories", names));
  }

  /**
   * The tags of the image; null when it has none.
   */
  @Override
  public Content getTagList(final String name) throws IOException {
    // Tags are sorted by the TreeSet. An image with no tags answers null rather than an empty
    // list.
    Set<String> tags = new TreeSet<>(content().components().versions("", name));
    return tags.isEmpty() ? null : json(new V2TagListResult(name, List.copyOf(tags)));
  }

  // V1 imports

  @Override
  public Content importV1LayerMetadata(final String layerId, final Payload content) throws IOException {
    // V1 documents are stored without a component or a content digest, so reads of them carry no
    // digest attribute.
    return store(v1ImagePath(layerId, "json"), AssetKind.LAYER_METADATA, content, Map.of(), null).download();
  }

  @Override
  public Content importV1LayerContent(final String layerId, final Payload content) throws IOException {
    return store(v1ImagePath(layerId, "layer"), AssetKind.LAYER_CONTENT, content, Map.of(), null).download();
  }

  /**
   * Stores the layer from the file, which holds its bytes.
   */
  @Override
  public Content importV1LayerContent(final String layerId, final Payload content, final File packageFile)
      throws IOException
  {
    // The payload supplies only the content type. The bytes are ingested from the file at its
    // path.
    try (TempBlob blob = content().blobs().ingest(packageFile.toPath(), content.getContentType(), HASH_ALGORITHMS,
        false))
    {
      return content().assets().path(v1ImagePath(layerId, "layer")).kind(AssetKind.LAYER_CONTENT.name()).blob(blob)
          .save().download();
    }
  }

  @Override
  public Content importV1ImagesIndex(final String tag, final Payload content) throws IOException {
    return store(v1ImagesPath(tag), AssetKind.IMAGES, content, Map.of(), null).download();
  }

  /**
   * Stores the tag document, the image id as a JSON string, as the tag's component.
   */
  @Override
  public Content importV1Tag(final String imageName, final String tag, final Payload content) throws IOException {
    byte[] bytes = read(content);
    // The tag document must be a JSON string. For example, the bytes "abc" with their quotes give
    // the layer id abc, and anything else fails to parse before anything is stored.
    String layerId = mapper.readValue(bytes, String.class);
    // The layer id is kept in the component's docker attributes, where getTags reads it back.
    FluentComponent component = content().components().name(imageName).version(tag)
        .attributes(DOCKER, Map.of(IMAGE_NAME, imageName, LAYER_ID, layerId)).getOrCreate();
    return store(v1TagPath(imageName, tag), AssetKind.TAG, new BytesPayload(bytes, content.getContentType()),
        Map.of(), component).download();
  }

  // helpers

  private FluentAsset store(
      final String path,
      final AssetKind kind,
      final Payload payload,
      final Map<String, Object> attributes,
      @Nullable final FluentComponent component)
  {
    // Ingests the payload into a temporary blob and saves the asset at the path with it, under the
    // given kind and component. The given map becomes the asset's docker attributes.
    try (TempBlob blob = content().blobs().ingest(payload, HASH_ALGORITHMS)) {
      return content().assets().path(path).kind(kind.name()).component(component).blob(blob)
          .attributes(DOCKER, attributes).save();
    }
  }

  /**
   * The asset's content, its digest kept as its DockerDigest attribute.
   */
  private Content withDigest(final FluentAsset asset) {
    Content content = asset.download();
    // Assets stored without a content digest, such as V1 documents, come back without a
    // DockerDigest attribute.
    String digest = contentDigest(asset);
    if (digest != null) {
      content.getAttributes().set(DockerDigest.class, DockerDigest.parse(digest));
    }
    return content;
  }

  @Nullable
  private static String contentDigest(final FluentAsset asset) {
    return asset.attributes().child(DOCKER).get(CONTENT_DIGEST, String.class);
  }

  private static Content json(final Object value) throws IOException {
    // Serialises with the shared Docker mapper and labels the result as application/json.
    return new Content(new BytesPayload(DockerFacetUtils.mapper.writeValueAsBytes(value), "application/json"));
  }

  private static byte[] read(final Payload payload) throws IOException {
    try (InputStream in = payload.openInputStream()) {
      return in.readAllBytes();
    }
  }

  private static String v1ImagePath(final String imageId, final String extension) {
    return "/v1/images/" + imageId + "/" + extension;
  }

  private static String v1ImagesPath(final String name) {
    return "/v1/repositories/" + name + "/images";
  }

  /**
   * For example, image app with tag latest gives /v1/repositories/app/tags/latest.
   */
  private static String v1TagPath(final String name, final String tag) {
    return "/v1/repositories/" + name + "/tags/" + tag;
  }
}
