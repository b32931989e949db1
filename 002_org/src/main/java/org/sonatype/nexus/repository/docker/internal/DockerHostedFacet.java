package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Hosted facet for 'docker' content.
 */
@Facet.Exposed
public interface DockerHostedFacet
    extends Facet
{
  /**
   * Retrieve the image ANCESTRY document.
   *
   * @throws IOException
   */
  Content getLayerAncestry(String imageId) throws IOException;

  /**
   * Retrieve the image JSON document.
   *
   * @throws IOException
   */
  Content getLayerMetadata(String imageId) throws IOException;

  /**
   * Store the image JSON document.
   *
   * @throws IOException
   */
  void putLayerMetadata(String layerId, Payload content) throws IOException;

  /**
   * Retrieve the image LAYER content.
   *
   * @throws IOException
   */
  Content getLayerContent(String imageId) throws IOException;

  /**
   * Store the image content.
   *
   * @throws IOException
   */
  void putLayerContent(String layerId, Payload content) throws IOException;

  /**
   * Store the image content using the given packageFile.
   *
   * @throws IOException
   */
  void putLayerContent(String layerId, Payload content, File packageFile) throws IOException;

  /**
   * Store the image checksum.
   *
   * @throws IOException
   */
  void putLayerChecksum(String layerId, String checksum) throws IOException;

  /**
   * Retrieve the images manifest.
   *
   * @throws IOException
   */
  Content getImagesIndex(String tag) throws IOException;

  /**
   * Store the images manifest.
   *
   * @throws IOException
   */
  void putImagesIndex(String tag, Payload content) throws IOException;

  /**
   * Retrieve the repository JSON for specific image (tag).
   */
  Content getTag(String imageName, String tag) throws IOException;

  /**
   * Retrieve the repository JSON for image (repository).
   */
  Content getTags(String imageName) throws IOException;

  /**
   * Store the repository JSON for specific image (tag).
   */
  void putTag(String imageName, String tag, Map<String, String> layers, Payload content) throws IOException;

  /**
   * Retrieve a manifest by tag in the requested schema version.
   */
  Content getManifestByTag(final String imageName,
                           final String tag,
                           final V2Manifest.SchemaVersion schemaVersion)
      throws IOException;

  /**
   * Retrieve a manifest by digest.
   */
  Content getManifestByDigest(final String imageName, final DockerDigest digest);

  /**
   * Delete a Docker tag.
   */
  void deleteTag(final String imageName, final String tag) throws IOException;

  /**
   * Delete manifest by digest.
   */
  void deleteManifestByDigest(final String imageName, final DockerDigest digest) throws IOException;

  /**
   * Retrieve blob content.
   */
  Content getBlob(DockerDigest digest);

  /**
   * Delete blob by digest.
   */
  void deleteBlob(DockerDigest digest);

  /**
   * Start a blob upload.
   */
  String beginBlobUpload(String name) throws IOException;

  /**
   * Upload a blob range.
   * 
   * @return Current upload range.
   */
  Range<Long> uploadBlobRange(
      String name,
      String uploadId,
      Optional<Range<Long>> range,
      Payload content) throws IOException;

  /**
   * Complete a blob upload using the given packageFile.
   *
   * @return completed upload
   */
  UploadCompletion completeBlobUpload(
      File packageFile,
      String name,
      String uploadId,
      DockerDigest digest,
      Payload blobToComplete) throws IOException;

  /**
   * Complete a blob upload.
   *
   * @return completed upload
   */
  UploadCompletion completeBlobUpload(
      String uploadId,
      String name,
      DockerDigest digest,
      Optional<Range<Long>> range,
      Payload blobToCommit) throws IOException;
  /**
   * Delete upload.
   */
  void deleteUpload(String name, String uploadId) throws IOException;

  /**
   * Purge all uploads older than given age.
   */
  void purgeUploads(Duration olderThan);

  /**
   * Store manifest by tag.
   *
   * @param validate Whether to ensure manifest is valid.
   */
  Content putManifestByTag(String name, String tag, Payload content, boolean validate) throws IOException;

  /**
   * Store manifest by digest.
   */
  Content putManifestByDigest(String name, DockerDigest digest, Payload content, boolean validate) throws IOException;

  /**
   * get _catalog
   */
  Content getCatalog() throws IOException;

  /**
   * get /v2/{name}/tags/list
   */
  Content getTagList(String name) throws IOException;

  /**
   * provide blob upload progress
   */
  long getBlobUploadProgress(String name, String digest) throws IOException;

  /**
   * Import counterpart of putManifestByDigest: it takes no validate flag and returns a Content.
   */
  Content importManifestByDigest(final String name,
                                 final DockerDigest digest,
                                 final Payload content)
      throws IOException;

  /**
   * Import counterpart of putManifestByTag, likewise without the validate flag and returning a
   * Content.
   */
  Content importManifestByTag(final String name, final String tag, final Payload content)
      throws IOException;

  /**
   * Import counterpart of putLayerMetadata for a v1 layer JSON document; unlike the void put
   * method it returns a Content.
   */
  Content importV1LayerMetadata(final String layerId, final Payload content) throws IOException;

  /**
   * Import counterpart of putLayerContent for v1 layer content, returning a Content.
   */
  Content importV1LayerContent(final String layerId, final Payload content) throws IOException;

  /**
   * Overload taking a packageFile, matching the putLayerContent overload with the same parameters.
   */
  Content importV1LayerContent(final String layerId,
                               final Payload content,
                               final File packageFile)
      throws IOException;

  /**
   * Import counterpart of putImagesIndex, keyed by tag and returning a Content.
   */
  Content importV1ImagesIndex(final String tag, final Payload content) throws IOException;

  /**
   * Import counterpart of putTag; unlike putTag it takes no layer map.
   */
  Content importV1Tag(final String imageName, final String tag, final Payload content)
      throws IOException;

}
