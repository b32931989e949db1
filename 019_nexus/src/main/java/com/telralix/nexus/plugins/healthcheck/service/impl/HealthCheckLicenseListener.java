/*
 * Listens on the event bus for license changes and reacts to each one in two steps. First it
 * resets the Insight HTTP client. Then it reads the license details from the event's sender, and
 * only when the license is neither evaluation nor free does it ask the task manager to refresh its
 * task schedules. Both collaborators are held as providers and resolved on each event, and the
 * instance registers itself with the bus in its constructor.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.licensing.LicenseChangedEvent;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.inject.EagerSingleton;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Resets the Insight HTTP client when the license changes, and refreshes task schedules
 * when a paid license is detected.
 */
@Named
@EagerSingleton
public class HealthCheckLicenseListener
    extends AbstractLoggingComponent
{

    /**
     * Looked up through the provider only when a paid license is seen, so no task manager instance
     * is needed at construction.
     */
    private final Provider<HealthCheckTaskManager> taskManager;

    private final Provider<InsightService> insight;

    @Inject
    public HealthCheckLicenseListener(final EventBus eventBus,
                                      final Provider<HealthCheckTaskManager> taskManager,
                                      final Provider<InsightService> insight)
    {
        checkNotNull(eventBus);
        this.taskManager = checkNotNull(taskManager);
        this.insight = checkNotNull(insight);
        // This registration is what connects licenseChanged to the bus; without it the subscriber
        // method is never called.
        eventBus.register(this);
    }

    @Subscribe
    public void licenseChanged(final LicenseChangedEvent event) {
        final InsightService httpClientProvider = insight.get();
        // The reset comes before the license lookup, so it still happens when reading the details
        // throws.
        httpClientProvider.resetHttpClient();
        try {
            // The event sender is cast to ProductLicenseManager so the current license details can
            // be read from it.
            final ProductLicenseKey details = ((ProductLicenseManager) event.getEventSender()).getLicenseDetails();
            if (!details.isEvaluation() && !details.isFreeLicense()) {
                getLogger().debug("Detected upgrade to Pro license, checking health check scan interval");
                final HealthCheckTaskManager ourTaskManager = taskManager.get();
                ourTaskManager.refreshTaskSchedules();
            }
        } catch (LicensingException e) {
            // A failed lookup is only logged at debug level, and the task schedules are left as
            // they were.
            getLogger().debug("Failed to determine license key", e);
        }
    }

}
