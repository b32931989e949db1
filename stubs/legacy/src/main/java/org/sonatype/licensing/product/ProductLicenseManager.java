/*
 * Stand-in for the older host's licensing library: the installed licence of the product.
 */
package org.sonatype.licensing.product;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;

public interface ProductLicenseManager
{
  /**
   * Passes when a valid licence granting the feature is installed; throws otherwise.
   */
  void verifyLicenseAndFeature(Feature feature) throws LicensingException;

  /**
   * The installed licence; throws when none is installed.
   */
  ProductLicenseKey getLicenseDetails() throws LicensingException;
}
