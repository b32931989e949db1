/*
 * Decides whether the PRO edition is active. Either load flag from configuration turns it off
 * before any license call is made; otherwise a verified PRO feature or existing license details
 * turn it on. Licensing errors are split by cause: no installed license means inactive, and any
 * other licensing failure means active, with a warning logged. Spring builds the singleton only
 * after the automated license installer bean, so an installed license is already in place when
 * isActive runs.
 */
package com.telralix.nexus.bootstrap.entrypoint.edition.pro;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;

import de.schlichtherle.license.NoLicenseInstalledException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Describes Nexus Edition: PRO. It is active when the Nexus PRO feature verifies or license details are present,
 * unless loading as CE or OSS is requested.
 */
@Component
@Scope("singleton")
@DependsOn("nexusAutomatedLicenseInstaller")
public class ProfessionalNexusEdition
    extends NexusEditionSupport
{
  private static final Logger LOG = LoggerFactory.getLogger(ProfessionalNexusEdition.class);

  public static final String NAME = "nexus-professional-edition";

  public static final String SHORT_NAME = "PRO";

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  private final ProductLicenseManager productLicenseManager;

  private final NexusProfessionalFeature nexusProfessionalFeature;

  /**
   * Bound from nexus.loadAsCE, which defaults to false when the property is unset.
   */
  private final boolean loadAsCE;

  private final boolean loadAsOSS;

  @Autowired
  public ProfessionalNexusEdition(final LicenseFeatureVerifier licenseFeatureVerifier,
                                  final ProductLicenseManager productLicenseManager,
                                  final NexusProfessionalFeature nexusProfessionalFeature,
                                  @Value("${nexus.loadAsCE:false}") final boolean loadAsCE,
                                  @Value("${nexus.loadAsOSS:false}") final boolean loadAsOSS)
  {
    // NAME is passed twice, with SHORT_NAME and an order value a hundred above the lowest int. The
    // superclass decides what each of these means.
    super(NAME, NAME, SHORT_NAME, Integer.MIN_VALUE + 100);
    this.licenseFeatureVerifier = licenseFeatureVerifier;
    this.productLicenseManager = productLicenseManager;
    this.nexusProfessionalFeature = nexusProfessionalFeature;
    this.loadAsCE = loadAsCE;
    this.loadAsOSS = loadAsOSS;
  }

  @Override
  public boolean isActive() {
    // This check runs before the try block, so neither license object is consulted when a flag is
    // set.
    if (loadAsCE || loadAsOSS) { // either flag keeps the PRO edition inactive
      return false;
    }
    try {
      // The || short-circuits, so license details are read only when verify returns false. If
      // verify throws, the details are never read.
      if (licenseFeatureVerifier.verify(nexusProfessionalFeature) || productLicenseManager.getLicenseDetails() != null) {
        return true;
      }
      return false;
    }
    catch (LicensingException e) {
      // Only the direct cause is tested, so a NoLicenseInstalledException nested deeper in the
      // chain falls into the warning branch.
      if (e.getCause() instanceof NoLicenseInstalledException) {
        LOG.debug("No license installed, will not start in PRO edition", e);
        return false;
      }
      else {
        LOG.warn("Error verifying license for PRO edition", e);
        // Any other licensing failure still activates PRO. Exceptions that are not
        // LicensingException propagate out of isActive.
        return true;
      }
    }
  }
}
