/*
 * Stand-in for the host's proxy cache: cached content is stale once older than the maximum age in minutes
 * (-1: never), when marked stale, or when cached under an older cache token.
 */
package org.sonatype.nexus.repository.cache;

import java.time.OffsetDateTime;
import java.util.UUID;

import javax.annotation.Nullable;

public class CacheController
{
  private final int contentMaxAgeMinutes;

  private volatile String cacheToken;

  public CacheController(final int contentMaxAgeMinutes, @Nullable final String cacheToken) {
    this.contentMaxAgeMinutes = contentMaxAgeMinutes;
    this.cacheToken = cacheToken;
  }

  public CacheInfo current() {
    return new CacheInfo(OffsetDateTime.now(), cacheToken);
  }

  public void invalidateCache() {
    cacheToken = UUID.randomUUID().toString();
  }

  public boolean isStale(@Nullable final CacheInfo info) {
    if (info == null || CacheInfo.INVALIDATED.equals(info.getCacheToken())) {
      return true;
    }
    if (cacheToken != null && !cacheToken.equals(info.getCacheToken())) {
      return true;
    }
    return contentMaxAgeMinutes >= 0 && info.getLastVerified().plusMinutes(contentMaxAgeMinutes)
        .isBefore(OffsetDateTime.now());
  }
}
