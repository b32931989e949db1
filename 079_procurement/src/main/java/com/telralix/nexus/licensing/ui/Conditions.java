/*
 * Turns licence checks into Condition objects that UI contributions can test. The manager is
 * checked for null once at construction, and each condition returned by require holds only that
 * manager and its feature.
 */
package com.telralix.nexus.licensing.ui;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.util.Condition;

/**
 * Licence conditions for UI contributions.
 */
@Named
@Singleton
public class Conditions
{
  private final ProductLicenseManager licenseManager;

  @Inject
  public Conditions(final ProductLicenseManager licenseManager) {
    this.licenseManager = Preconditions.checkNotNull(licenseManager);
  }

  /**
   * Satisfied while an installed licence grants the feature; asked anew each time.
   */
  public Condition require(final Feature feature) {
    // A null feature fails here, when the condition is created, not later when it is first
    // evaluated.
    Preconditions.checkNotNull(feature);
    return () -> {
      try {
        // A licence failure becomes false instead of an exception, so a failed check does not
        // break the caller; other runtime exceptions still propagate.
        licenseManager.verifyLicenseAndFeature(feature);
        return true;
      }
      catch (LicensingException e) {
        return false;
      }
    };
  }
}
