/*
 * Supplies the Professional edition's names, links and license message fragments, plus its
 * version, to the commercial status source base class. getApplicationDetails fills one
 * ApplicationDetails from the constants below on its first call and caches it, so later calls
 * return the same object. discoverApplicationVersion reads the version from Maven metadata
 * packaged with the edition.
 */
package com.telralix.nexus.licensing;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.ApplicationStatusSource;

@Named( "nexus.professional" )
@Singleton
public class ProfessionalApplicationStatusSource
    extends AbstractCommercialApplicationStatusSource
    implements ApplicationStatusSource
{

    private static final String LICENSE_PREFIX = "Nexus Repository Manager ";

    private static final String ATTRIBUTIONS_URL = "http://links.vendor.example/products/nexus/pro/attributions";

    private static final String PURCHASE_URL = "http://links.vendor.example/products/nexus/pro/store";

    private static final String USER_LICENSE_URL = "http://links.vendor.example/products/nexus/pro/eula";

    /**
     * This is an HTML fragment, since it is shown in a web page; it embeds the purchase link.
     */
    private static final String TRIAL_SUFFIX = "<br>FOR EVALUATION ONLY. NOT FOR PRODUCTION USE. <a href=\""
        + PURCHASE_URL + "\" target=\"new\">UPGRADE NOW</a>. ";

    private static final String LICENSED_SUFFIX = "<br>License expires in ";

    private static final String LICENSED_RENEW_SUFFIX = ". <a href=\"" + PURCHASE_URL
        + "\" target=\"new\">Renew Now</a>.";

    private static final String EDITION_LONG = "Professional";

    private static final String UNLICENSED_SHORTNAME = "PRO-UNLICENSED";

    private static final String TRIAL_SHORTNAME = "PRO-EVAL";

    private static final String FREE_OSS_SUFFIX = "-OSS";

    private static final String EDITION_SHORT = "PRO";

    private static final String APPLICATION_NAME = "Nexus Repository Manager";

    /**
     * Stays null until the first getApplicationDetails call, then holds the shared instance.
     */
    private ApplicationDetails appDetails = null;

    @Override
    protected ApplicationDetails getApplicationDetails()
    {
        if ( appDetails == null )
        {
            appDetails = new ApplicationDetails();
            appDetails.setApplicationName( APPLICATION_NAME );
            appDetails.setEditionLong( EDITION_LONG );
            appDetails.setEditionShort( EDITION_SHORT );
            appDetails.setAttributionsURL( ATTRIBUTIONS_URL );
            appDetails.setPurchaseURL( PURCHASE_URL );
            appDetails.setUserLicenseURL( USER_LICENSE_URL );
            appDetails.setFreeOssSuffix( FREE_OSS_SUFFIX );
            appDetails.setLicensedRenewSuffix( LICENSED_RENEW_SUFFIX );
            appDetails.setLicensedSuffix( LICENSED_SUFFIX );
            appDetails.setLicensePrefix( LICENSE_PREFIX );
            // The unlicensed and trial long names both reuse the edition's long name.
            appDetails.setUnlicensedName( EDITION_LONG );
            appDetails.setUnlicensedShortName( UNLICENSED_SHORTNAME );
            // This builds, inline, the same text as LICENSED_RENEW_SUFFIX.
            appDetails.setUnlicensedSuffix( ". <a href=\"" + PURCHASE_URL + "\" target=\"new\">Renew Now</a>." );
            appDetails.setTrialName( EDITION_LONG );
            appDetails.setTrialShortName( TRIAL_SHORTNAME );
            appDetails.setTrialSuffix( TRIAL_SUFFIX );
        }
        return appDetails;

    }

    @Override
    protected String discoverApplicationVersion()
    {
        // Maven writes pom.properties with a version key at META-INF/maven/<groupId>/<artifactId>
        // inside the built jar.
        return readVersion( "/META-INF/maven/com.telralix.nexus/nexus-professional-edition/pom.properties" );

    }
}
