/*
 * Stand-in for the older host's scheduler: makes the task objects of a configuration.
 */
package org.sonatype.nexus.scheduling;

public interface TaskFactory
{
}
