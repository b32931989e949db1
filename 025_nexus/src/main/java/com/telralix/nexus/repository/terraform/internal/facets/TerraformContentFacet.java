package com.telralix.nexus.repository.terraform.internal.facets;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.repository.terraform.internal.AssetKind;

import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static org.sonatype.nexus.common.hash.HashAlgorithm.MD5;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA256;

/**
 * {@see ContentFacet} specification for a terraform repository.
 */
@Facet.Exposed
public interface TerraformContentFacet
    extends ContentFacet
{
  /**
   * List of the hashing algorithms required.
   */
  Iterable<HashAlgorithm> HASHING = ImmutableList.of(SHA1, SHA256, MD5);

  /**
   * Retrieves the asset specified by path, if present.
   */
  Optional<FluentAsset> get(String path) throws IOException;

  /**
   * Returns an {@code Asset} stored in the content repository specified by path.
   */
  FluentAsset put(String path, Payload content, AssetKind assetKind) throws IOException;

  /**
   * Variant of the Payload overload that stores content already held in a TempBlob. It also
   * returns the stored asset tagged with the given asset kind.
   */
  FluentAsset put(String path, TempBlob content, AssetKind assetKind) throws IOException;

  /**
   * Stores the given content and returns the resulting {@code Content}.
   */
  Content put(String fromPath, String toNamespace, String toName, Payload content) throws IOException;

  /**
   * Deletes the asset(s) identified by the given path and returns a boolean indicating if any assets were affected.
   */
  boolean delete(String path) throws IOException;

  /**
   * Returns the Write Policy from the Repository configuration.
   */
  WritePolicy getConfiguredWritePolicy();
}
