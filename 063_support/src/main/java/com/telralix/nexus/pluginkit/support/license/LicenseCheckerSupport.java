/*
 * Subclasses fix one feature at construction; check asks the injected product license manager to
 * verify both the license and that feature. isValid turns the LicensingException that check throws
 * into false, while any other exception still propagates.
 */
package com.telralix.nexus.pluginkit.support.license;

import javax.inject.Inject;

import com.google.common.base.Preconditions;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;

/**
 * Tells whether the installed licence allows a plugin's feature.
 */
public abstract class LicenseCheckerSupport
{
    private final Feature feature;

    /**
     * Field injection fills this only after the constructor has run, so check and isValid must not
     * be called from a subclass constructor.
     */
    @Inject
    private ProductLicenseManager licenseManager;

    protected LicenseCheckerSupport(final Feature feature) {
        this.feature = Preconditions.checkNotNull(feature);
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * Throws when no valid licence allows the feature.
     */
    public void check() throws LicensingException {
        licenseManager.verifyLicenseAndFeature(feature);
    }

    public boolean isValid() {
        try {
            check();
            return true;
        }
        catch (LicensingException e) {
            return false;
        }
    }
}
