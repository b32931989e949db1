/*
 * Stand-in for the older host's Yum plugin: the type of the capability that makes Yum metadata for a hosted repository.
 */
package org.sonatype.nexus.yum.internal.capabilities;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public class GenerateMetadataCapabilityDescriptor
{
  public static final String TYPE_ID = "yum.generate";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);
}
