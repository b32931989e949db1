/*
 * Answers license-dependent questions for the health check plugin: which service URL to use by
 * default, an identifier for the installed license, and whether premium features are enabled.
 * Every public method reads the current license details again through getLicenseKey, which turns a
 * lookup failure into null. The key is then either fingerprinted or passed to isPaidProLicense.
 * Because nothing is cached, a license change shows up on the next call. A null key counts as
 * unpaid, so failures fall back to the open edition URL and disabled premium features.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.insight.license.LicenseFingerprinter;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;

@Named
@Singleton
public class LicenseServiceImpl
    implements LicenseService
{
    /**
     * Default URL whenever the license is missing, unreadable, evaluation or free.
     */
    static final String INSIGHT_OSS_URL = "https://rhc.telralix.com/";

    /**
     * Default URL chosen only for a paid key.
     */
    static final String INSIGHT_PRO_URL = "https://rhc-pro.telralix.com/";

    private final Logger logger;

    private final ProductLicenseManager productLicenseManager;

    private final LicenseFingerprinter licenseFingerprinter;

    @Inject
    public LicenseServiceImpl( final ProductLicenseManager productLicenseManager,
                               final LicenseFingerprinter licenseFingerprinter,
                               final Logger logger )
    {
        this.productLicenseManager = productLicenseManager;
        this.licenseFingerprinter = licenseFingerprinter;
        this.logger = logger;
    }

    /**
     * {@inheritDoc}
     */
    public String getDefaultInsightUrl()
    {
        if ( isPaidProLicense( getLicenseKey() ) )
        {
            return INSIGHT_PRO_URL;
        }
        else
        {
            return INSIGHT_OSS_URL;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getLicenseId()
    {
        String fingerprint;

        final ProductLicenseKey key = getLicenseKey();
        // A null key means the lookup failed. The fingerprinter is then not called, and
        // getLicenseId returns null.
        if ( key != null )
        {
            fingerprint = licenseFingerprinter.calculateFingerprint( key );
        }
        else
        {
            // no license key, so no fingerprint
            fingerprint = null;
        }

        return fingerprint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDetailedReportSupported()
    {
        // Detailed reports share the same gate as the pro URL and search alert data, so all three
        // switch on and off together.
        return isPaidProLicense( getLicenseKey() );
    }

    public boolean isSearchAlertDataSupported()
    {
        return isPaidProLicense( getLicenseKey() );
    }

    /**
     * Returns the current license details, or null if they cannot be determined.
     */
    private ProductLicenseKey getLicenseKey()
    {
        try
        {
            return productLicenseManager.getLicenseDetails();
        }
        catch ( LicensingException e )
        {
            // Logging at debug level keeps licensing failures quiet. Callers then get the same
            // results as for an unpaid license.
            logger.debug( "Failed to determine license key", e );
            return null;
        }
    }

    /**
     * Determines if the current license is a paid professional edition license and thus qualifies for premium features.
     */
    private boolean isPaidProLicense( ProductLicenseKey licenseKey )
    {
        // Null is checked first, so a failed lookup yields false rather than a
        // NullPointerException.
        return licenseKey != null && !licenseKey.isEvaluation() && !licenseKey.isFreeLicense();
    }
}
