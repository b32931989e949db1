/*
 * Stand-in for the older host's events: marks a subscriber the host calls on its own threads.
 */
package org.sonatype.nexus.events;

public interface Asynchronous
{
}
