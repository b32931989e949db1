/*
 * Declares the Swift-specific group operations that the handler calls. They read a stored merged
 * version list, store a new merge, wrap merged JSON without storing it, and record paths that no
 * member could serve.
 */
package com.telralix.nexus.repository.swift.internal.group;

import com.telralix.nexus.repository.swift.internal.AssetKind;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Response;

/**
 * Group facet of Swift repository for group-specific functionality.
 */
@Facet.Exposed
public interface SwiftGroupFacet extends GroupFacet {

  @Nullable
  Content getCached(String path, AssetKind assetKind) throws IOException;

  @Nullable
  Content mergeAndCache(String path, AssetKind assetKind, Map<Repository, Response> responses, String mergedJson)
      throws IOException;

  Content mergeWithoutCaching(String mergedJson);

  /**
   * This returns true for paths recorded by cacheNotFound until the implementation drops them.
   */
  boolean isNotFoundCached(String path);

  void cacheNotFound(String path);
}
