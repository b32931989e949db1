/*
 * Typed view of the analytics capability's properties, holding one submitAnalytics flag. The
 * constructor forces that flag true whenever the application license is valid, and otherwise
 * parses it from the stored map, defaulting to false when the key is absent. asMap writes the flag
 * back as a string.
 */
package com.telralix.analytics.internal.capability;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.sonatype.nexus.capability.CapabilityConfigurationSupport;
import org.sonatype.nexus.common.app.ApplicationLicense;

/**
 * Holds analytics configuration values.
 */
public class AnalyticsCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  public static final String SUBMIT_ANALYTICS = "submitAnalytics";

  public static final boolean DEFAULT_SUBMIT_ANALYTICS = false;

  private boolean submitAnalytics;

  public AnalyticsCapabilityConfiguration(final ApplicationLicense applicationLicense,
                                          final Map<String, String> properties)
  {
    Preconditions.checkNotNull(applicationLicense);
    Preconditions.checkNotNull(properties);

    // With an invalid license, {submitAnalytics=true} gives true and an empty map gives false. A
    // valid license gives true even when "false" is stored.
    this.submitAnalytics = applicationLicense.isValid() || parseBoolean(
        properties.get(SUBMIT_ANALYTICS),
        DEFAULT_SUBMIT_ANALYTICS);
  }

  public boolean isSubmitAnalytics() {
    return submitAnalytics;
  }

  public AnalyticsCapabilityConfiguration setSubmitAnalytics(final boolean submitAnalytics) {
    this.submitAnalytics = submitAnalytics;
    return this;
  }

  public Map<String, String> asMap() {
    // Each call returns a new mutable map holding only this one key.
    Map<String, String> props = Maps.newHashMap();
    props.put(SUBMIT_ANALYTICS, String.valueOf(submitAnalytics));
    return props;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() +
        "{submitAnalytics=" + submitAnalytics +
        '}';
  }
}
