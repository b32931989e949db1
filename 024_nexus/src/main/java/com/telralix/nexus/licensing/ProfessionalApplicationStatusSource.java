/*
 * Supplies the fixed edition branding, license text and links that the abstract base class uses to
 * describe the running application. getApplicationDetails builds an ApplicationDetails object from
 * the string constants on its first call and caches it in appDetails, returning that same instance
 * afterwards. discoverApplicationVersion reads the version from the edition's pom.properties on
 * the classpath through the inherited readVersion.
 */
package com.telralix.nexus.licensing;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.ApplicationStatusSource;

/**
 * The {@link ApplicationStatusSource} for Nexus Professional
 */
@Named( "nexus.professional" )
@Singleton
public class ProfessionalApplicationStatusSource
    extends AbstractCommercialApplicationStatusSource
    implements ApplicationStatusSource
{
    private static final String LICENSE_PREFIX =
        "Sonatype Nexus&trade; ";

    private static final String ATTRIBUTIONS_URL =
        "http://links.vendor.example/products/nexus/pro/attributions";

    private static final String PURCHASE_URL =
        "http://links.vendor.example/products/nexus/pro/store";

    private static final String USER_LICENSE_URL =
        "http://links.vendor.example/products/nexus/pro/eula";

    /**
     * HTML fragment for trial installs that embeds PURCHASE_URL as a link opening in a new window.
     */
    private static final String TRIAL_SUFFIX =
        "<br>FOR EVALUATION ONLY. NOT FOR PRODUCTION USE. <a href=\"" + PURCHASE_URL
            + "\" target=\"new\">UPGRADE NOW</a>. ";

    private static final String LICENSED_SUFFIX = "<br>License expires in ";

    /**
     * Also used below as the unlicensed suffix, so licensed and unlicensed installs show the same
     * renew link.
     */
    private static final String LICENSED_RENEW_SUFFIX =
        ". <a href=\"" + PURCHASE_URL + "\" target=\"new\">Renew Now</a>.";

    private static final String EDITION_LONG =
        "Professional";

    private static final String UNLICENSED_SHORTNAME =
        "PRO-UNLICENSED";

    private static final String TRIAL_SHORTNAME =
        "PRO-EVAL";

    private static final String FREE_OSS_SUFFIX =
        "-OSS";

    private static final String EDITION_SHORT =
        "PRO";

    private static final String APPLICATION_NAME =
        "Sonatype Nexus Professional";

    /**
     * Null until getApplicationDetails first runs; after that it holds the one instance that
     * method returns.
     */
    private ApplicationDetails appDetails = null;

    protected ApplicationDetails getApplicationDetails()
    {
        // Built only once, so later calls return the same object and any changes made to it
        // persist.
        if ( appDetails == null )
        {
            appDetails = new ApplicationDetails();
            appDetails.setApplicationName( APPLICATION_NAME );

            appDetails.setEditionLong( EDITION_LONG );
            appDetails.setEditionShort( EDITION_SHORT );

            appDetails.setAttributionsURL( ATTRIBUTIONS_URL );
            appDetails.setPurchaseURL( PURCHASE_URL );
            appDetails.setUserLicenseURL( USER_LICENSE_URL );

            // free OSS version
            appDetails.setFreeOssSuffix( FREE_OSS_SUFFIX );

            // licensed version
            appDetails.setLicensedRenewSuffix( LICENSED_RENEW_SUFFIX );
            appDetails.setLicensedSuffix( LICENSED_SUFFIX );
            appDetails.setLicensePrefix( LICENSE_PREFIX );

            // unlicensed version
            appDetails.setUnlicensedName( EDITION_LONG );
            // Unlicensed and trial installs share the long edition name and differ only in short
            // name and suffix.
            appDetails.setUnlicensedShortName( UNLICENSED_SHORTNAME );
            appDetails.setUnlicensedSuffix( LICENSED_RENEW_SUFFIX );

            // trial version
            appDetails.setTrialName( EDITION_LONG );
            appDetails.setTrialShortName( TRIAL_SHORTNAME );
            appDetails.setTrialSuffix( TRIAL_SUFFIX );
        }

        return appDetails;
    }

    protected String discoverApplicationVersion()
    {
        // The version comes from the pom.properties that Maven writes into the edition jar, not
        // from a constant.
        final String result =
            readVersion( "/META-INF/maven/com.telralix.nexus.edition/nexus-professional-edition/pom.properties" );
        return result;
    }
}
