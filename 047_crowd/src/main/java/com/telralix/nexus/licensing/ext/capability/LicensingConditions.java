package com.telralix.nexus.licensing.ext.capability;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.capability.Condition;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Capability conditions on the installed licence.
 */
@Component
public class LicensingConditions
{
  private final LicenseFeatureVerifier licenseFeatureVerifier;

  public LicensingConditions(final LicenseFeatureVerifier licenseFeatureVerifier) {
    this.licenseFeatureVerifier = checkNotNull(licenseFeatureVerifier);
  }

  /**
   * Satisfied while the installed licence is valid and covers the feature.
   */
  public Condition licenseIsValid(final Feature feature) {
    return () -> licenseFeatureVerifier.verify(feature);
  }
}
