/*
 * Holds no settings for the health-check capability: whatever properties it is built from are
 * dropped, and it reports an empty map.
 */
package com.telralix.nexus.plugins.healthcheck.internal.ssl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

public class HealthCheckCapabilityConfiguration
  extends CapabilityConfigurationSupport
{
  public HealthCheckCapabilityConfiguration() {}

  public HealthCheckCapabilityConfiguration(final Map<String, String> properties)
  {
    // The map is only checked for null and never read, so any entries it holds are not kept.
    Preconditions.checkNotNull(properties);
  }

  @Override
  public Map<String, String> asMap()
  {
    // A new mutable empty map on each call, which the capability manager uses as the properties of
    // a new capability.
    return Maps.newHashMap();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{}";
  }
}
