/*
 * Stand-in for the older host's scheduler: when a task runs.
 */
package org.sonatype.scheduling.schedules;

public interface Schedule
{
}
