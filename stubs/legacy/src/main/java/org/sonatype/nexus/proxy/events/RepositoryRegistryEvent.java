/*
 * Stand-in for the older host's proxy API: an event of the repository registry.
 */
package org.sonatype.nexus.proxy.events;

public interface RepositoryRegistryEvent
{
}
