/*
 * Puts a license-expiry warning into the UI state map by running the registry's "License Check"
 * health check on every getState call. Each path returns a one-entry immutable map under
 * LICENSE_EXPIRY_WARNING holding a LicenseExpiryWarningXO. Only an unhealthy result turns the
 * warning on and passes the check's own message through. The bean is a singleton, active only in
 * the pro edition.
 */
package com.telralix.nexus.licensing.internal.state;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rapture.StateContributor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * State contributor for license expiry warnings.
 * Runs the license health check and contributes a warning state, which is enabled
 * when the health check reports an unhealthy result.
 */
@Scope("singleton")
@ConditionalOnEdition(pro = true)
@Component
public class LicenseExpiryWarningStateContributor
    extends ComponentSupport
    implements StateContributor
{
  public static final String LICENSE_EXPIRY_WARNING = "licenseExpiryWarning";
  /**
   * The lookup key in the registry; it must match the registered check's name exactly, or no
   * result is found.
   */
  private static final String LICENSE_EXPIRY_HEALTH_CHECK = "License Check";
  
  private final HealthCheckRegistry healthCheckRegistry;

  @Inject
  public LicenseExpiryWarningStateContributor(final HealthCheckRegistry healthCheckRegistry) {
    // Rejecting null here lets getState use the registry with no null check.
    this.healthCheckRegistry = Preconditions.checkNotNull(healthCheckRegistry);
  }

  @Nullable
  @Override
  public Map<String, Object> getState() {
    try {
      // Runs synchronously on each call, so every state poll reruns the check.
      HealthCheck.Result licenseExpiryResult = healthCheckRegistry.runHealthCheck(LICENSE_EXPIRY_HEALTH_CHECK);
      
      // No result still yields the key, with the warning disabled, so readers of the state never
      // see it absent.
      if (licenseExpiryResult == null) {
        log.debug("LicenseExpiry health check not found");
        LicenseExpiryWarningXO warning = new LicenseExpiryWarningXO();
        warning.setEnabled(false);
        warning.setMessage("License status not available");
        return ImmutableMap.of(LICENSE_EXPIRY_WARNING, warning);
      }

      // An unhealthy result enables the warning with the health check's message
      if (!licenseExpiryResult.isHealthy()) {
        LicenseExpiryWarningXO warning = new LicenseExpiryWarningXO();
        warning.setEnabled(true);
        warning.setMessage(licenseExpiryResult.getMessage());
        return ImmutableMap.of(LICENSE_EXPIRY_WARNING, warning);
      }

      // Healthy: no warning shown
      LicenseExpiryWarningXO warning = new LicenseExpiryWarningXO();
      warning.setEnabled(false);
      warning.setMessage("License is valid");
      return ImmutableMap.of(LICENSE_EXPIRY_WARNING, warning);
    } catch (Exception e) {
      // Any exception is logged and reported as a disabled warning, so getState itself does not
      // throw.
      log.warn("Error checking license expiry health check", e);
      LicenseExpiryWarningXO warning = new LicenseExpiryWarningXO();
      warning.setEnabled(false);
      warning.setMessage("Unable to check license status");
      return ImmutableMap.of(LICENSE_EXPIRY_WARNING, warning);
    }
  }
}
