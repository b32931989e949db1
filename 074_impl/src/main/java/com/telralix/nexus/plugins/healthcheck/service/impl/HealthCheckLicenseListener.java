/*
 * Reacts to product license events by keeping the insight HTTP client and the health check
 * schedules in line with the installed license. Install, uninstall and change events all reset the
 * client, and an install whose key is neither evaluation nor free also refreshes the task
 * schedules.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.LicensingListener;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;

@Named("HealthCheck")
public class HealthCheckLicenseListener
    implements LicensingListener
{
  private final HealthCheckTaskManager taskManager;

  private final InsightService insight;

  private final Logger loggger;

  @Inject
  public HealthCheckLicenseListener(final HealthCheckTaskManager taskManager,
                                    final InsightService insight,
                                    final Logger logger)
  {
    this.taskManager = taskManager;
    this.insight = insight;
    this.loggger = logger;
  }

  public void licenseInstalled(final ProductLicenseManager manager)
  {
    // The reset comes before the key lookup, so it still happens when reading the license details
    // throws.
    insight.resetHttpClient();
    try {
      final ProductLicenseKey key = manager.getLicenseDetails();
      // This is the same paid test that LicenseServiceImpl uses, so schedules are refreshed only
      // when the service would report a Pro license.
      if(!key.isEvaluation() && !key.isFreeLicense()) {
        loggger.debug("Detected upgrade to Pro license, checking health check scan interval");
        taskManager.refreshTaskSchedules();
      }
    } catch(final LicensingException e) {
      // A lookup failure is logged at debug level only, and the schedules are left as they were.
      loggger.debug("Failed to determine license key", e);
    }
  }

  public void licenseUninstalled(final ProductLicenseManager manager) {
    insight.resetHttpClient();
  }

  public void licenseChanged(final ProductLicenseManager manager, final boolean enabled) {
    // The client is reset whatever the enabled flag says.
    insight.resetHttpClient();
  }
}
