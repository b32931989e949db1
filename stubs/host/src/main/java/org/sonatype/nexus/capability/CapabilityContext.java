/*
 * Stand-in for the host's capability API: the state of one capability.
 */
package org.sonatype.nexus.capability;

import java.util.Map;

public interface CapabilityContext
{
  CapabilityIdentity id();

  CapabilityType type();

  String notes();

  Map<String, String> properties();

  boolean isEnabled();

  boolean isActive();

  boolean hasFailure();

  Exception failure();

  String failingAction();
}
