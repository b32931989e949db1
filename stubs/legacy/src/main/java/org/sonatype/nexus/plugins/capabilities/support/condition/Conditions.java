/*
 * Stand-in for the older host's capabilities: the conditions the host offers capabilities.
 */
package org.sonatype.nexus.plugins.capabilities.support.condition;

public interface Conditions
{
  LogicalConditions logical();

  NexusConditions nexus();

  CapabilityConditions capabilities();

  RepositoryConditions repository();
}
