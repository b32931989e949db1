/*
 * Stand-in for the host's licensing library and its licence server. It always refuses: no licence is
 * installed, so every check fails with a LicensingException caused by TrueLicense's
 * NoLicenseInstalledException. No key, setting or date changes that.
 */
package org.sonatype.licensing.product;

import de.schlichtherle.license.NoLicenseInstalledException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.licensing.product.util.LicenseFingerprinter;

public class NoLicenseInstalled
    implements ProductLicenseManager, LicenseFeatureVerifier, LicenseContent, LicenseFingerprinter
{
  @Override
  public LicenseDetails getLicenseDetails() throws LicensingException {
    throw refusal();
  }

  @Override
  public boolean verify(final Feature feature) {
    return false;
  }

  @Override
  public void verifyLicenseAndFeature(final Feature feature) throws LicensingException {
    throw refusal();
  }

  @Override
  public String key() {
    return null;
  }

  @Override
  public String calculate(final String licenseKey) {
    return null;
  }

  private static LicensingException refusal() {
    return new LicensingException("No license installed", new NoLicenseInstalledException("nexus"));
  }
}
