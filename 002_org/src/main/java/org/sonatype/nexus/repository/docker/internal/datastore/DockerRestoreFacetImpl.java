/*
 * Rebuilds Docker assets from blobs already in a blob store. Each public restore method picks an
 * asset kind, and for tags only a component, then passes to one private restore step. That step
 * reads the blob once, feeding every configured hash algorithm in the same pass, and saves the
 * asset at the given path through the repository's DockerContentFacet. Catalog and tag-list blobs
 * are only logged, never saved. DockerContentFacet must be attached to the same repository before
 * any restore call.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.CONTENT_DIGEST;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.DOCKER;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.IMAGE_NAME;
import static org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet.manifestPath;

/**
 * Makes a Docker asset again at its path with the blob it had; a tag is made the image's component again.
 */
@Component
@Scope("prototype")
public class DockerRestoreFacetImpl
    extends FacetSupport
    implements DockerRestoreFacet
{
  @Override
  public void restoreV1Image(final String blobName, final Blob blob) {
    restore(blobName, AssetKind.IMAGES, blob, null);
  }

  /**
   * The blob name is used as the asset path as it stands; the V1 layer metadata, content and
   * ancestry restores differ only in the asset kind recorded.
   */
  @Override
  public void restoreV1LayerMetadata(final String blobName, final Blob blob, final String id, final String extension) {
    restore(blobName, AssetKind.LAYER_METADATA, blob, null);
  }

  @Override
  public void restoreV1LayerContent(final String blobName, final Blob blob, final String id, final String extension) {
    restore(blobName, AssetKind.LAYER_CONTENT, blob, null);
  }

  @Override
  public void restoreV1LayerAncestry(final String blobName, final Blob blob, final String id, final String extension) {
    restore(blobName, AssetKind.LAYER_ANCESTRY, blob, null);
  }

  /**
   * Of the V1 restores only this one links the asset to a component, with the id as component name
   * and the tag as version.
   */
  @Override
  public void restoreV1Tag(final String blobName, final Blob blob, final String id, final String tag) {
    restore(blobName, AssetKind.TAG, blob, component(id, tag));
  }

  @Override
  public void restoreV1Tags(final String blobName, final Blob blob) {
    restore(blobName, AssetKind.TAGS, blob, null);
  }

  @Override
  public void restoreV2Blob(final String blobName, final Blob blob) {
    restore(blobName, AssetKind.BLOB, blob, null);
  }

  @Override
  public void restoreV2Manifest(final String blobName, final Blob blob, final String name) {
    restore(blobName, AssetKind.MANIFEST, blob, null);
  }

  /**
   * The path comes from manifestPath(name, tag) rather than from a blob name, and the asset is
   * kept as a MANIFEST that belongs to the image's tag component.
   */
  @Override
  public void restoreV2Tag(final Blob blob, final String name, final String tag) {
    restore(manifestPath(name, tag), AssetKind.MANIFEST, blob, component(name, tag));
  }

  /**
   * Nothing is saved here; the blob is only named in the log.
   */
  @Override
  public void restoreV2Catalog(final String blobName, final Blob blob) {
    log.info("The catalog is made from the tags, {} is not restored", blobName);
  }

  @Override
  public void restoreV2TagsList(final String blobName, final Blob blob) {
    log.info("Tag lists are made from the tags, {} is not restored", blobName);
  }

  /**
   * getOrCreate reuses a component with this name and version if one exists. The DOCKER imageName
   * attribute set here is what DockerSearchCustomFieldContributor writes to the first search
   * field.
   */
  private FluentComponent component(final String name, final String tag) {
    return facet(DockerContentFacet.class).components().name(name).version(tag)
        .attributes(DOCKER, Map.of(IMAGE_NAME, name)).getOrCreate();
  }

  /**
   * The component is null for every kind except tags, which leaves the saved asset without a
   * component.
   */
  private void restore(final String path, final AssetKind kind, final Blob blob, @Nullable final FluentComponent component) {
    Map<HashAlgorithm, Hasher> hashers = new HashMap<>();
    // One hasher per algorithm in HASH_ALGORITHMS lets a single pass over the stream give all
    // checksums.
    HASH_ALGORITHMS.forEach(algorithm -> hashers.put(algorithm, algorithm.function().newHasher()));
    try (InputStream in = blob.getInputStream()) {
      byte[] buffer = new byte[8192];
      // read returns -1 only at end of stream. A 20000-byte blob is read as 8192, 8192 and 3616
      // bytes, and each hasher gets all three chunks.
      for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
        for (Hasher hasher : hashers.values()) {
          hasher.putBytes(buffer, 0, read);
        }
      }
    }
    catch (IOException e) {
      // Because save comes after the read, a failed read leaves no asset written.
      throw new UncheckedIOException(e);
    }
    Map<HashAlgorithm, HashCode> checksums = new HashMap<>();
    hashers.forEach((algorithm, hasher) -> checksums.put(algorithm, hasher.hash()));
    // Only BLOB and MANIFEST assets get a content digest, formed as "sha256:" followed by the hex
    // of the SHA256 checksum. This relies on SHA256 being among HASH_ALGORITHMS.
    Map<String, Object> attributes = kind == AssetKind.BLOB || kind == AssetKind.MANIFEST
        ? Map.of(CONTENT_DIGEST, "sha256:" + checksums.get(HashAlgorithm.SHA256)) : Map.of();
    facet(DockerContentFacet.class).assets().path(path).kind(kind.name()).component(component)
        .blob(blob, checksums).attributes(DOCKER, attributes).save();
  }
}
