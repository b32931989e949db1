/*
 * Stand-in for the older host's Yum plugin: the type of the capability that merges the Yum metadata of the members of a group.
 */
package org.sonatype.nexus.yum.internal.capabilities;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public class MergeMetadataCapabilityDescriptor
{
  public static final String TYPE_ID = "yum.merge";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);
}
