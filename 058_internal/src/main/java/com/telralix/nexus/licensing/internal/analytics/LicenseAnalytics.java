/*
 * Exposes two metrics gauges about the installed license, its fingerprint and its days until
 * expiry, by asking the injected helpers. Each gauge value is cached for six hours, so the helpers
 * run at most once per window for each gauge. A failure in either helper is logged at debug level
 * and turned into a fixed fallback value, so reading a gauge never throws.
 */
package com.telralix.nexus.licensing.internal.analytics;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.internal.LicenseExpirySupport;
import com.telralix.nexus.licensing.internal.LicenseUtil;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.TimeUnit;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Provides internal metrics about the installed license (fingerprint and days until expiry).
 *
 * This is gated on having the Edition_Pro flag.
 */
@Lazy
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class LicenseAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{

  private final LicenseUtil licenseUtil;

  private final LicenseExpirySupport licenseExpirySupport;

  @Inject
  public LicenseAnalytics(final LicenseUtil licenseUtil,
                          final LicenseExpirySupport licenseExpirySupport)
  {
    this.licenseUtil = Preconditions.checkNotNull(licenseUtil);
    this.licenseExpirySupport = Preconditions.checkNotNull(licenseExpirySupport);
  }

  /**
   * absolute = true uses the name exactly as given, without the class name as a prefix.
   */
  @CachedGauge(name = "nexus.analytics.license_fingerprint", absolute = true, timeout = 6, timeoutUnit=TimeUnit.HOURS)
  public String fingerprint () {
    try {
      return licenseUtil.getFingerprint();
    } catch (Exception e) {
      log.debug("Unable to get a license fingerprint", e);
      // Any exception yields an empty fingerprint, which is then cached like a normal value until
      // the six-hour timeout ends.
      return "";
    }
  }

  @CachedGauge(name = "nexus.analytics.license_expiry", absolute = true, timeout = 6, timeoutUnit=TimeUnit.HOURS)
  public Long daysUntilExpiry () {
    try {
      return licenseExpirySupport.getDaysUntilExpiration();
    } catch (Exception e) {
      log.debug("Unable to get license expiry information", e);
      // -1 marks expiry information that could not be obtained; it is cached for the full timeout
      // like a real value.
      return -1L;
    }
  }
}
