package com.telralix.nexus.scm.api.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple HashMap based cache for tokens which is not expected to be use in production but is here to support
 * testing of the caching mechanism
 */
public class DefaultTokenUserCache
  implements TokenUserCache
{
  /**
   * Entries are never evicted. A second put for the same token replaces the user id.
   */
  private final Map<String, String> tokenCache = new HashMap<>();

  @Override
  public String getTokenUser(final String token)
  {
    return tokenCache.get(token);
  }

  @Override
  public void putTokenUser(final String token, final String userId) {
    tokenCache.put(token, userId);
  }
}
