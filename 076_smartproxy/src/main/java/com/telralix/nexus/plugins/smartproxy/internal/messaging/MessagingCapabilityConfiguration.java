/*
 * Configuration for the messaging capability, which has no settings; the constructor only rejects
 * a null property map.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * Messaging {@link Capability} configuration.
 *
 */
public class MessagingCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  public MessagingCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
  }
}
