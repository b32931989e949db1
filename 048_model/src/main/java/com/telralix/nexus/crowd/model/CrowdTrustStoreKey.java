package com.telralix.nexus.crowd.model;

import com.telralix.nexus.ssl.model.TrustStoreKey;

/**
 * {@link TrustStoreKey} for Crowd.
 */
public class CrowdTrustStoreKey
    extends TrustStoreKey
{
  public static final String TYPE = "crowd";

  public CrowdTrustStoreKey() {
    // Every instance gets the same key string, "crowd/global", with no per-server variant.
    super(TYPE + "/global");
  }

  /**
   * Creates a new Crowd trust store key.
   */
  public static CrowdTrustStoreKey crowdTrustStoreKey() {
    return new CrowdTrustStoreKey();
  }

}
