/*
 * Configuration that holds no settings: the map constructor only rejects a null map and ignores
 * its entries, asMap always returns a new empty map, and toString prints just the class name
 * followed by empty braces.
 */
package com.telralix.nexus.index.cm.internal.capability;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * CustomMetadata capability configuration.
 *
 */
public class CustomMetadataCapabilityConfiguration
    extends CapabilityConfigurationSupport
{

  public CustomMetadataCapabilityConfiguration() {
    // noop
  }

  public CustomMetadataCapabilityConfiguration(Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
  }

  public Map<String, String> asMap() {
    return Maps.newHashMap();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "}";
  }

}
