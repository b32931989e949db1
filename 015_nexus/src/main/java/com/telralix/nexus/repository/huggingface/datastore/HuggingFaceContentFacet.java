package com.telralix.nexus.repository.huggingface.datastore;

import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Storage facet the HuggingFace proxy uses to read and write assets. Paths passed to get, put and
 * delete are the raw request paths. putFile links the stored asset to a component identified by
 * repository id, namespace and commit. putRevision stores the asset with a kind but no component.
 */
@Facet.Exposed
public interface HuggingFaceContentFacet
    extends ContentFacet
{
  /**
   * Get asset from the store.
   *
   * @param path must not be null
   * @return {@link Optional} with {@link Content} if exists, otherwise empty
   */
  Optional<Content> get(String path) throws IOException;
  /**
   * Put any asset to the store.
   *
   * @param path must not be null
   * @param content must not be null
   * @return {@link Content} object, typically used by some services down the handler chain
   */
  Content put(String path, Payload content);

  /**
   * Put a file asset to the store.
   */
  Content putFile(String namespace, String repoId, String commit, String path, String assetName, Payload content);
  /**
   * Put a revision asset to the store.
   */
  Content putRevision(String namespace, String repoId, String commit, String assetName, Payload content);

  /**
   * Delete asset from the store
   *
   * @param path must not be null
   * @return {@code true} if asset existed and is deleted
   */
  boolean delete(String path) throws IOException;
}
