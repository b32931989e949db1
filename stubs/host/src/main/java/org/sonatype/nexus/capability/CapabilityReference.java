/*
 * Stand-in for the host's capability API: a capability held by the registry.
 */
package org.sonatype.nexus.capability;

public interface CapabilityReference
{
  CapabilityContext context();
}
