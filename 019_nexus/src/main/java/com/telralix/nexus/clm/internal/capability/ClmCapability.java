/*
 * Capability bound to the "clm" type id that turns the stored property map into a
 * ClmConfiguration; the injected connector is checked at construction, so a null one fails
 * immediately with a NullPointerException.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named(ClmCapabilityDescriptor.TYPE_ID)
public class ClmCapability
    extends CapabilitySupport<ClmConfiguration>
{
  private final ClmConnector clmConnector;

  @Inject
  public ClmCapability(final ClmConnector clmConnector) {
    this.clmConnector = Preconditions.checkNotNull(clmConnector);
  }

  @Override
  protected ClmConfiguration createConfig(final Map<String, String> properties) {
    return new ClmConfiguration(properties);
  }
}
