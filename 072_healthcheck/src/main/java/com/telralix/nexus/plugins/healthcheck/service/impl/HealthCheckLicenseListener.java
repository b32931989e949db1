/*
 * Reacts to license installation by asking the health check task manager to refresh its task
 * schedules when the installed license is neither evaluation nor free. The licensing framework
 * calls licenseInstalled with its license manager, and the listener reads the current key details
 * from it. Uninstall and change events are ignored, so no refresh happens on those. Failures to
 * read the license are logged at debug level and swallowed, so no exception reaches the caller.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.LicensingListener;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;

/**
 * Listens for license upgrades and refreshes scheduled tasks.
 */
@Named( "HealthCheck" )
public class HealthCheckLicenseListener
    implements LicensingListener
{
    private final Logger logger;

    private final HealthCheckTaskManager taskManager;

    @Inject
    public HealthCheckLicenseListener( final HealthCheckTaskManager taskManager, final Logger logger )
    {
        this.taskManager = taskManager;
        this.logger = logger;
    }

    @Override
    public void licenseInstalled( ProductLicenseManager licenseManager )
    {
        try
        {
            ProductLicenseKey key = licenseManager.getLicenseDetails();
            // Evaluation and free keys both skip the refresh. Only a key that is neither counts as
            // a paid upgrade, the same test LicenseServiceImpl uses for premium features.
            if ( !key.isEvaluation() && !key.isFreeLicense() )
            {
                logger.debug( "Detected upgrade to Pro license, checking health check scan interval" );
                taskManager.refreshTaskSchedules();
            }
        }
        catch ( LicensingException e )
        {
            // The exception is not rethrown, so the caller sees a normal return and the schedules
            // stay as they were.
            logger.debug( "Failed to determine license key", e );
        }
    }

    @Override
    public void licenseUninstalled( ProductLicenseManager licenseManager )
    {
        // not handled
    }

    @Override
    public void licenseChanged( ProductLicenseManager licenseManager, boolean valid )
    {
        // not handled
    }
}
