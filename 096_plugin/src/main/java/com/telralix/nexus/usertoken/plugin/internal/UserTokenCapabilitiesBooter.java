/*
 * When the capability registry boots, makes sure a capability of the usertoken type exists.
 * maybeAddCapability receives false and two nulls for its remaining arguments.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;

/**
 * {@link UserTokenCapability} booter; creates capabilities when no capabilities are found.
 *
 */
@Named
@Singleton
public class UserTokenCapabilitiesBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception {
    maybeAddCapability(registry, UserTokenCapabilityDescriptor.TYPE, false, null, null);
  }
}
