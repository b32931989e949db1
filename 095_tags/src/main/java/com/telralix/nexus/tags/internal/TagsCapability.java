package com.telralix.nexus.tags.internal;

import org.sonatype.nexus.capability.CapabilityType;

import static org.sonatype.nexus.capability.CapabilityType.capabilityType;

/**
 * The tags capability: tagging of components is on while it is enabled.
 */
public final class TagsCapability
{
  public static final String TYPE_ID = "tags";

  public static final CapabilityType TYPE = capabilityType(TYPE_ID);

  private TagsCapability() {
  }
}
