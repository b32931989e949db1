/*
 * Stand-in for the host's proxy cache: when cached content was last checked with the remote, under which
 * cache token (a stale-marked entry has the token "invalidated").
 */
package org.sonatype.nexus.repository.cache;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class CacheInfo
{
  public static final String INVALIDATED = "invalidated";

  private final OffsetDateTime lastVerified;

  private final String cacheToken;

  public CacheInfo(final OffsetDateTime lastVerified, @Nullable final String cacheToken) {
    this.lastVerified = lastVerified;
    this.cacheToken = cacheToken;
  }

  public CacheInfo(final org.joda.time.DateTime lastVerified, @Nullable final String cacheToken) {
    this(OffsetDateTime.ofInstant(lastVerified.toDate().toInstant(), java.time.ZoneOffset.UTC), cacheToken);
  }

  public OffsetDateTime getLastVerified() {
    return lastVerified;
  }

  @Nullable
  public String getCacheToken() {
    return cacheToken;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("last_verified", lastVerified.toString());
    if (cacheToken != null) {
      map.put("cache_token", cacheToken);
    }
    return map;
  }

  @Nullable
  public static CacheInfo fromMap(@Nullable final Map<?, ?> map) {
    if (map == null || map.get("last_verified") == null) {
      return null;
    }
    Object token = map.get("cache_token");
    return new CacheInfo(OffsetDateTime.parse(map.get("last_verified").toString()),
        token != null ? token.toString() : null);
  }

  @Override
  public String toString() {
    return "CacheInfo{" + lastVerified + ", " + cacheToken + "}";
  }
}
