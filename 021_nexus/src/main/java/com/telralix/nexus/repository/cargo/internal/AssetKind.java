package com.telralix.nexus.repository.cargo.internal;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.cache.CacheControllerHolder.CacheType;

import static org.sonatype.nexus.repository.cache.CacheControllerHolder.CONTENT;
import static org.sonatype.nexus.repository.cache.CacheControllerHolder.METADATA;

/**
 * Cargo asset kind: what a request is about (registry config, publish, crate, yank/unyank, sparse index file),
 * with the cache policy a proxy applies to it.
 */
public enum AssetKind
{
  CONFIG(METADATA),
  NEW(CONTENT),
  CRATE(CONTENT),
  YANK(METADATA),
  MANIFEST(METADATA);

  private final CacheType cacheType;

  AssetKind(final CacheType cacheType) {
    this.cacheType = cacheType;
  }

  @Nonnull
  public CacheType getCacheType() {
    return cacheType;
  }
}
