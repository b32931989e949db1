/*
 * Empty configuration for the CLM SSL capability: it holds no fields, so neither constructor keeps
 * anything and asMap always returns a new empty map.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * SSL Capability Configuration for CLM.
 *
 */
public class ClmSSLCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  public ClmSSLCapabilityConfiguration() {
    // noop
  }

  public ClmSSLCapabilityConfiguration(final Map<String, String> properties) {
    // The properties are only null-checked and then dropped; a null map throws
    // NullPointerException.
    Preconditions.checkNotNull(properties);
  }

  @Override
  public Map<String, String> asMap() {
    return Maps.newHashMap();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "}";
  }
}
