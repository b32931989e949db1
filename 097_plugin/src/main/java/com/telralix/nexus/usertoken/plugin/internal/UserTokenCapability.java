/*
 * Ties the user token service to the capability lifecycle. The framework activates the capability
 * once the conditions combined in activationCondition all hold and passivates it when one stops
 * holding; activation starts the service and passivation stops it. The bean is prototype-scoped
 * and named by the descriptor's TYPE_ID, so each capability gets its own object built around the
 * injected service, verifier and feature.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import java.util.Map;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.Condition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The "usertoken" capability: while enabled and the licence covers user tokens, the user token service runs.
 */
@Component(UserTokenCapabilityDescriptor.TYPE_ID)
@Scope("prototype")
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenCapability
    extends CapabilitySupport<UserTokenCapabilityConfiguration>
{
  /**
   * The service whose start and stop follow this capability's activation.
   */
  private final UserTokenService userTokenService;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  /**
   * The licence feature picked by the "usertoken" qualifier; the activation condition checks only
   * this feature.
   */
  private final Feature feature;

  @Autowired
  public UserTokenCapability(
      final UserTokenService userTokenService,
      final LicenseFeatureVerifier licenseFeatureVerifier,
      @Qualifier("usertoken") final Feature feature)
  {
    this.userTokenService = checkNotNull(userTokenService);
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
    this.feature = checkNotNull(feature);
  }

  @Override
  protected UserTokenCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new UserTokenCapabilityConfiguration(properties);
  }

  @Override
  public Condition activationCondition() {
    // All three must be satisfied: the server is active, the licence verifier accepts the feature,
    // and the capability is not being updated. The last one passivates the capability during an
    // update, so the service is stopped and then started again around the change.
    return conditions().logical().and(
        conditions().nexus().active(),
        () -> licenseFeatureVerifier.verify(feature),
        conditions().capabilities().passivateCapabilityDuringUpdate());
  }

  @Override
  public void onActivate() throws Exception {
    // onPassivate undoes this, so as the conditions flip the service receives start and stop in
    // pairs.
    userTokenService.start();
  }

  @Override
  public void onPassivate() throws Exception {
    userTokenService.stop();
  }
}
