/*
 * Declares the Cargo storage operations on repository content: find, store and delete assets by
 * path.
 */
package com.telralix.nexus.repository.cargo.internal.facets;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

import static org.sonatype.nexus.common.hash.HashAlgorithm.MD5;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA256;

/**
 * Cargo {@link ContentFacet} for Cargo specific interactions.
 */
@Facet.Exposed
public interface CargoContentFacet
    extends ContentFacet
{
  /**
   * The digests computed when a payload is ingested into a blob: SHA-1, SHA-256 and MD5.
   */
  Iterable<HashAlgorithm> HASHING = ImmutableList.of(SHA1, SHA256, MD5);

  /**
   * Returns an empty Optional when no asset exists at the path.
   */
  Optional<Content> get(final String path) throws IOException;

  /**
   * Stores content at a path with no crate name or version.
   */
  Content put(final String path, final Payload content) throws IOException;

  /**
   * Stores a crate under a component built from name and version.
   */
  Content put(final String path, final String name, final String version, final Payload content) throws IOException;

  /**
   * Returns false when no asset exists at the path.
   */
  boolean delete(final String path) throws IOException;
}
