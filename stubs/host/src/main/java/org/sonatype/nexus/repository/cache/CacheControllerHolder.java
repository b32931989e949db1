/*
 * Stand-in for the host's proxy cache: the cache controllers of content and of metadata.
 */
package org.sonatype.nexus.repository.cache;

import java.util.Map;

import static com.google.common.base.Preconditions.checkState;

public class CacheControllerHolder
{
  public static class CacheType
  {
    private final String value;

    public CacheType(final String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  public static final CacheType CONTENT = new CacheType("CONTENT");

  public static final CacheType METADATA = new CacheType("METADATA");

  private final Map<CacheType, CacheController> controllers;

  public CacheControllerHolder(final CacheController contentCacheController,
                               final CacheController metadataCacheController)
  {
    this.controllers = Map.of(CONTENT, contentCacheController, METADATA, metadataCacheController);
  }

  public CacheController get(final CacheType type) {
    return controllers.get(type);
  }

  public CacheController require(final CacheType type) {
    CacheController controller = controllers.get(type);
    checkState(controller != null, "No cache controller for %s", type);
    return controller;
  }

  public CacheController getContentCacheController() {
    return controllers.get(CONTENT);
  }

  public CacheController getMetadataCacheController() {
    return controllers.get(METADATA);
  }
}
