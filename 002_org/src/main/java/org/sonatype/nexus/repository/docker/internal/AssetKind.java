package org.sonatype.nexus.repository.docker.internal;

/**
 * What a Docker registry path serves: V1 images, tags, a tag, layer metadata, content and ancestry, search; V2
 * manifests, blobs, uploads, tag lists and the catalog.
 */
public enum AssetKind
{
  IMAGES,
  TAGS,
  TAG,
  LAYER_METADATA,
  LAYER_CONTENT,
  LAYER_ANCESTRY,
  SEARCH,
  MANIFEST,
  BLOB,
  UPLOAD,
  TAGS_LIST,
  CATALOG
}
