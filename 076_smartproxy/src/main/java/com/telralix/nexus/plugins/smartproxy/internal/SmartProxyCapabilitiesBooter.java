/*
 * Runs at startup as an eager singleton and asks the capability registry to add the identity,
 * messaging and secure-connector capabilities through maybeAddCapability. Each call passes null
 * for the last two arguments.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import com.telralix.nexus.plugins.smartproxy.internal.messaging.MessagingCapabilityDescriptor;
import com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityDescriptor;
import com.telralix.nexus.plugins.smartproxy.internal.security.IdentityCapabilityDescriptor;

import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;

/**
 * Smart Proxy related capabilities booter.
 *
 */
@Named
@EagerSingleton
public class SmartProxyCapabilitiesBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception
  {
    maybeAddCapability(registry, IdentityCapabilityDescriptor.TYPE, true, null, null);
    maybeAddCapability(registry, MessagingCapabilityDescriptor.TYPE, true, null, null);
    // Unlike the two calls above, the secure connector is passed false for the boolean argument.
    maybeAddCapability(registry, SecureConnectorCapabilityDescriptor.TYPE, false, null, null);
  }
}
