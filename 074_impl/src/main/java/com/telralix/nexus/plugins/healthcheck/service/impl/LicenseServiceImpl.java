/*
 * Derives license-dependent settings from the current product license: the default insight URL, a
 * fingerprint id of the license, and whether detailed reports and search alert data are offered.
 * Each public method reads the license afresh through getLicenseKey, so nothing is cached between
 * calls. A failed lookup yields a null key, which counts as not paid and gives a null id.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.licensing.product.util.LicenseFingerprinter;

@Named
@Singleton
public class LicenseServiceImpl
    implements LicenseService
{
  /**
   * This URL is returned only when isPaidProLicense holds for the current key.
   */
  static final String INSIGHT_PRO_URL = "https://rhc-pro.telralix.com/";

  static final String INSIGHT_OSS_URL = "https://rhc.telralix.com/";

  private final ProductLicenseManager productLicenseManager;

  private final LicenseFingerprinter licenseFingerprinter;

  private final Logger logger;

  @Inject
  public LicenseServiceImpl(final ProductLicenseManager productLicenseManager,
                            final LicenseFingerprinter licenseFingerprinter,final Logger logger)
  {
    this.productLicenseManager = productLicenseManager;
    this.licenseFingerprinter = licenseFingerprinter;
    this.logger = logger;
  }

  /**
   * For example, an evaluation key, a free key or a failed lookup all give the OSS URL.
   */
  public String getDefaultInsightUrl() {
    if (isPaidProLicense(getLicenseKey())) {
      return INSIGHT_PRO_URL;
    }
    return INSIGHT_OSS_URL;
  }

  public String getLicenseId() {
    final ProductLicenseKey key = getLicenseKey();
    // The id is null when the lookup failed; otherwise it is the fingerprint of the current key.
    final String id = key != null ? licenseFingerprinter.calculate(key) : null;
    return id;
  }

  @Override
  public boolean isDetailedReportSupported() {
    return isPaidProLicense(getLicenseKey());
  }

  public boolean isSearchAlertDataSupported() {
     return isPaidProLicense(getLicenseKey());
  }

  /**
   * This turns LicensingException into a null result logged at debug, so callers never see the
   * exception and must handle null.
   */
  private ProductLicenseKey getLicenseKey() {
    try {
      return productLicenseManager.getLicenseDetails();
    } catch (final LicensingException e) {
      logger.debug("Failed to determine license key", e);
      return null;
    }
  }

  private boolean isPaidProLicense(final ProductLicenseKey key) {
    // This is true only for a non-null key that is neither evaluation nor free; for example, a
    // free key gives false.
    return key != null && !key.isEvaluation() && !key.isFreeLicense();
  }
}
