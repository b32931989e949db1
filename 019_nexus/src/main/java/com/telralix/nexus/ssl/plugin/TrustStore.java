package com.telralix.nexus.ssl.plugin;

import com.telralix.nexus.ssl.model.TrustStoreKey;

/**
 * The server's trust store: the certificates it trusts, used for the outgoing connections of the
 * users it is enabled for.
 */
public interface TrustStore
{
  /**
   * Connections carrying the key trust the certificates of this store from now on.
   */
  void enableFor(TrustStoreKey key);

  /**
   * Connections carrying the key trust only the JVM's certificates again.
   */
  void disableFor(TrustStoreKey key);

  boolean isEnabledFor(TrustStoreKey key);
}
