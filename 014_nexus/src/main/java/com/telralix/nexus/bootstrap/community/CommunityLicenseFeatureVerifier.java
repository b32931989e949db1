package com.telralix.nexus.bootstrap.community;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A {@link LicenseFeatureVerifier} which allows every feature in Community Edition, without a license.
 */
@Component
@Qualifier("community")
@Primary
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class CommunityLicenseFeatureVerifier
    extends ComponentSupport
    implements LicenseFeatureVerifier
{
  /**
   * Never throws. It only logs at trace level, so every feature, including null, passes.
   */
  @Override
  public void verifyLicenseAndFeature(Feature feature) throws LicensingException {
    // all is good in CE
    log.trace("CE mode: verifyLicenseAndFeature({}) - always allowed", feature);
  }

  /**
   * Returns true for any feature; the argument is never read, and a null feature is accepted too.
   */
  @Override
  public boolean verify(Feature feature) {
    // all is good in CE
    return true;
  }
}
