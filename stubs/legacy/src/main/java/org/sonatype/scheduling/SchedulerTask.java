/*
 * Stand-in for the older host's scheduler: a task the scheduler runs.
 */
package org.sonatype.scheduling;

import java.util.concurrent.Callable;

public interface SchedulerTask<T>
    extends Callable<T>
{
}
