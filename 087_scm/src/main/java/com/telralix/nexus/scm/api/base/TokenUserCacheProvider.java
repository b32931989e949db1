package com.telralix.nexus.scm.api.base;

/**
 * Class which will provide the TokenUserCache implementation to the client framework.
 */
public class TokenUserCacheProvider
{
  // static structure only
  private TokenUserCacheProvider() {
  }

  private static TokenUserCache INSTANCE;

  public static void initialiseTokenProvider(final TokenUserCache tokenUserCache) {
    // Only the first call takes effect. Once a cache is set, or the default has been created,
    // later calls are ignored.
    if (INSTANCE == null) {
      INSTANCE = tokenUserCache;
    }
  }

  public static TokenUserCache getTokenUserCache() {
    if (INSTANCE == null) {
      // Falls back to DefaultTokenUserCache on first use, so this never returns null.
      INSTANCE = new DefaultTokenUserCache();
    }
    return INSTANCE;
  }
}
