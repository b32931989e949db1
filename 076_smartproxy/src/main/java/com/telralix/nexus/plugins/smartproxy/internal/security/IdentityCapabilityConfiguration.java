/*
 * Configuration for the identity capability: it only rejects a null property map and keeps nothing
 * from it.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

public class IdentityCapabilityConfiguration
    extends CapabilityConfigurationSupport
{

  public IdentityCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
  }
  
}
