/*
 * Stand-in for the host's upgrade task scheduler: tasks an upgrade step asks for, run once the server has started
 * its task scheduler (the stand-in's scheduler runs at once).
 */
package org.sonatype.nexus.scheduling;

import org.springframework.stereotype.Component;

@Component
public class UpgradeTaskScheduler
{
  private final TaskScheduler taskScheduler;

  public UpgradeTaskScheduler(final TaskScheduler taskScheduler) {
    this.taskScheduler = taskScheduler;
  }

  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    return taskScheduler.createTaskConfigurationInstance(typeId);
  }

  public void schedule(final TaskConfiguration configuration) {
    taskScheduler.submit(configuration);
  }
}
