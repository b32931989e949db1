/*
 * Ties the health-check trust store key to the capability lifecycle: activation enables the trust
 * store for that key and passivation disables it again. The framework decides when to call these
 * hooks using activationCondition, which needs Nexus to be active, a valid license for the
 * injected SSL feature, and passivates the capability while it is being updated. The configuration
 * built from the stored properties carries no values, so neither hook reads it.
 */
package com.telralix.nexus.plugins.healthcheck.internal.ssl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.ssl.plugin.SSLFeature;
import com.telralix.nexus.ssl.plugin.TrustStore;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;

@Named(HealthCheckCapabilityDescriptor.TYPE_ID)
public class HealthCheckCapability
        extends CapabilitySupport<HealthCheckCapabilityConfiguration>
{

  private final TrustStore trustStore;

  private final SSLFeature feature;

  @Inject
  public HealthCheckCapability(final SSLFeature feature,
                               final TrustStore trustStore)
  {
    // Null collaborators fail at construction rather than on the first activation.
    this.trustStore = Preconditions.checkNotNull(trustStore);
    this.feature = Preconditions.checkNotNull(feature);
  }

  @Override
  protected HealthCheckCapabilityConfiguration createConfig(final Map<String, String> properties)
  {
    return new HealthCheckCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final HealthCheckCapabilityConfiguration config)
  {
    // A new key is built on each call, but every instance carries the same id, so enable and
    // disable address the same trust store entry.
    trustStore.enableFor(HealthCheckTrustStoreKey.healthCheckTrustStoreKey());
  }

  @Override
  protected void onPassivate(final HealthCheckCapabilityConfiguration config)
  {
    trustStore.disableFor(HealthCheckTrustStoreKey.healthCheckTrustStoreKey());
  }

  @Override
  public Condition activationCondition()
  {
    // All three conditions must hold at once; losing any one of them passivates the capability.
    return conditions().logical().and(
        conditions().nexus().active(),
        licensingConditions().licenseIsValid(feature),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }


}
