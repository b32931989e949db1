/*
 * Derives license-dependent settings from the product license manager. Every public method reads
 * the current license key afresh through getLicenseKey. All of them except getLicenseId then
 * classify that key with isPaidProLicense. A failed lookup yields null, which counts as unpaid:
 * the OSS URL is chosen, and detailed reports and search alert data are reported as unsupported.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.licensing.product.util.LicenseFingerprinter;

@Named
@Singleton
public class LicenseServiceImpl
    implements LicenseService
{

    static final String INSIGHT_OSS_URL = "https://rhc.telralix.com/";

    static final String INSIGHT_PRO_URL = "https://rhc-pro.telralix.com/";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ProductLicenseManager productLicenseManager;

    private final LicenseFingerprinter licenseFingerprinter;

    @Inject
    public LicenseServiceImpl(final ProductLicenseManager productLicenseManager,
                              final LicenseFingerprinter licenseFingerprinter)
    {
        this.productLicenseManager = checkNotNull(productLicenseManager);
        this.licenseFingerprinter = checkNotNull(licenseFingerprinter);
    }

    /**
     * For example, an evaluation key, a free key or a failed lookup gives INSIGHT_OSS_URL; a key
     * with both flags false gives INSIGHT_PRO_URL.
     */
    public String getDefaultInsightUrl() {
        if (isPaidProLicense(getLicenseKey())) {
            return INSIGHT_PRO_URL;
        }

        return INSIGHT_OSS_URL;
    }

    public String getLicenseId() {
        final ProductLicenseKey key = getLicenseKey();
        // A null key, as after a LicensingException, returns null without calling the
        // fingerprinter.
        return key != null ? licenseFingerprinter.calculate(key) : null;
    }

    @Override
    public boolean isDetailedReportSupported() {
        return isPaidProLicense(getLicenseKey());
    }

    public boolean isSearchAlertDataSupported() {
        return isPaidProLicense(getLicenseKey());
    }

    private ProductLicenseKey getLicenseKey() {
        try {
            return productLicenseManager.getLicenseDetails();
        } catch (LicensingException e) {
            // The exception is logged and dropped; callers receive null and treat it as no paid
            // license.
            logger.debug("Failed to determine license key", e);
        }
        return null;
    }

    private boolean isPaidProLicense(final ProductLicenseKey licenseKey) {
        // A key counts as paid only when it is non-null and both its evaluation and free flags are
        // false; null short-circuits to false.
        return licenseKey != null && !licenseKey.isEvaluation() && !licenseKey.isFreeLicense();
    }
}
