/*
 * Capability that switches the shared TrustStore on or off for the CLM trust-store key: activation
 * calls enableFor and passivation calls disableFor with the same key. The framework decides when
 * to activate through activationCondition and builds the configuration through createConfig, which
 * here carries no settings.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.model.ClmTrustStoreKey;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.ssl.plugin.SSLFeature;
import com.telralix.nexus.ssl.plugin.TrustStore;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;

/**
 * SSL Capability for CLM.
 *
 */
@Named("ssl.key.clm")
public class ClmSSLCapability
    extends CapabilitySupport<ClmSSLCapabilityConfiguration>
{
  private final TrustStore trustStore;

  private final SSLFeature feature;

  @Inject
  public ClmSSLCapability(final SSLFeature feature,
                          final TrustStore trustStore) {
    // checkNotNull makes a missing dependency fail at construction with a NullPointerException
    // rather than at first activation.
    this.trustStore = Preconditions.checkNotNull(trustStore);
    this.feature = Preconditions.checkNotNull(feature);
  }

  @Override
  protected ClmSSLCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new ClmSSLCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final ClmSSLCapabilityConfiguration config) {
    trustStore.enableFor(ClmTrustStoreKey.clmTrustStoreKey());
  }

  @Override
  protected void onPassivate(final ClmSSLCapabilityConfiguration config) {
    trustStore.disableFor(ClmTrustStoreKey.clmTrustStoreKey());
  }

  @Override
  public Condition activationCondition() {
    // All three must hold: the repository manager is active, the licence is valid for the SSL
    // feature, and the capability is kept passive while it is being updated.
    return conditions().logical().and(
        conditions().nexus().active(),
        licensingConditions().licenseIsValid(feature),
        conditions().capabilities().passivateCapabilityDuringUpdate());
  }
}
