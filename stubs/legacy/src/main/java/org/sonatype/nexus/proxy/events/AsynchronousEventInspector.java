/*
 * Stand-in for the older host's proxy API: an event inspector the host calls on its own threads.
 */
package org.sonatype.nexus.proxy.events;

public interface AsynchronousEventInspector
    extends EventInspector
{
}
