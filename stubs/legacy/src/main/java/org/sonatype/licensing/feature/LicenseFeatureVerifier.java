/*
 * Stand-in for the licensing library: checks that the installed licence allows a feature. With
 * no licence installed (always, here) every check is refused.
 */
package org.sonatype.licensing.feature;

import org.sonatype.licensing.LicensingException;

public interface LicenseFeatureVerifier
{
  void verifyLicenseAndFeature(Feature feature) throws LicensingException;
}
