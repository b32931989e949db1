/*
 * Stand-in for the older host's events: marks a component the host registers with its event bus,
 * so its @Subscribe methods receive the events.
 */
package org.sonatype.nexus.events;

public interface EventSubscriber
{
}
