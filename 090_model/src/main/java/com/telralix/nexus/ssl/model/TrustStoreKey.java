package com.telralix.nexus.ssl.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Identifies what uses the trust store, as "type/name" (e.g. "repository/central"). Keys with the
 * same string are equal, whatever their class.
 */
public abstract class TrustStoreKey
{
  /**
   * Name of the HTTP context attribute holding the key of the connection's user.
   */
  public static final String HTTP_CTX_KEY = TrustStoreKey.class.getName();

  private final String key;

  protected TrustStoreKey(final String key) {
    this.key = checkNotNull(key);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof TrustStoreKey && key.equals(((TrustStoreKey) o).key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return key;
  }
}
