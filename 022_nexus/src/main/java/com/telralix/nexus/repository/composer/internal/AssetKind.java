/*
 * Classifies Composer assets and ties each kind to a cache type. Package indexes and manifests use
 * metadata caching, and zip archives use content caching. The constructor rejects a null cache
 * type.
 */
package com.telralix.nexus.repository.composer.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.cache.CacheControllerHolder;

/**
 * Composer asset types.
 */
public enum AssetKind {
  PACKAGES(CacheControllerHolder.METADATA),
  ZIP(CacheControllerHolder.CONTENT),
  MANIFEST(CacheControllerHolder.METADATA);

  private final CacheControllerHolder.CacheType cacheType;

  AssetKind(final CacheControllerHolder.CacheType cacheType) {
    this.cacheType = Preconditions.checkNotNull(cacheType);
  }

  @Nonnull
  public CacheControllerHolder.CacheType getCacheType() {
    return cacheType;
  }
}
