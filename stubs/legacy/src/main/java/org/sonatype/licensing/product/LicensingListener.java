/*
 * Stand-in for the older host's licensing library: told when the installed licence changes.
 */
package org.sonatype.licensing.product;

public interface LicensingListener
{
  void licenseChanged(ProductLicenseManager licenseManager, boolean validLicense);

  void licenseUninstalled(ProductLicenseManager licenseManager);

  default void licenseInstalled(ProductLicenseManager licenseManager) {
    licenseChanged(licenseManager, true);
  }
}
