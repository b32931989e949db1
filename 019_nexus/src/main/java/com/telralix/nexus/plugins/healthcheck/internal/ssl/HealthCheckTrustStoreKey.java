/*
 * Trust store key for the global health-check scope, whose id is always "healthcheck/global".
 */
package com.telralix.nexus.plugins.healthcheck.internal.ssl;

import com.telralix.nexus.ssl.model.TrustStoreKey;

public class HealthCheckTrustStoreKey
    extends TrustStoreKey
{
  public static final String TYPE = "healthcheck";

  public HealthCheckTrustStoreKey()
  {
    // TYPE plus "/global" gives "healthcheck/global".
    super(TYPE + "/global");
  }

  public static HealthCheckTrustStoreKey healthCheckTrustStoreKey()
  {
    return new HealthCheckTrustStoreKey();
  }
}
