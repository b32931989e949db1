/*
 * Stand-in for the older host's capabilities: a capability held by the registry.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface CapabilityReference
{
  CapabilityContext context();
}
