/*
 * Stand-in for the older host's licensing library and its licence server. It always refuses: no
 * licence is installed, so every check fails with a LicensingException caused by TrueLicense's
 * NoLicenseInstalledException. No key, setting or date changes that.
 */
package org.sonatype.licensing.product;

import de.schlichtherle.license.NoLicenseInstalledException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;

public class NoLicenseInstalled
    implements ProductLicenseManager
{
  @Override
  public void verifyLicenseAndFeature(final Feature feature) throws LicensingException {
    throw new LicensingException("No license installed", new NoLicenseInstalledException("nexus"));
  }

  @Override
  public ProductLicenseKey getLicenseDetails() throws LicensingException {
    throw new LicensingException("No license installed", new NoLicenseInstalledException("nexus"));
  }
}
