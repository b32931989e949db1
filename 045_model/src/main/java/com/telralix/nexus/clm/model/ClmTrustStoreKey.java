/*
 * Names the trust store key for clm, fixed to one global entry.
 */
package com.telralix.nexus.clm.model;

import com.telralix.nexus.ssl.model.TrustStoreKey;

public class ClmTrustStoreKey
    extends TrustStoreKey
{
  public static final String TYPE = "clm";

  public ClmTrustStoreKey() {
    // The key id is always "clm/global".
    super(TYPE + "/global");
  }

  public static ClmTrustStoreKey clmTrustStoreKey() {
    return new ClmTrustStoreKey();
  }
}
