/*
 * Stand-in for the host's task scheduler: holds scheduled task configurations in memory (it runs nothing);
 * only task types with a descriptor are accepted.
 */
package org.sonatype.nexus.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.stereotype.Component;

@Component
public class TaskScheduler
{
  private final TaskFactory taskFactory;

  private final Map<String, TaskInfo> tasks = new ConcurrentSkipListMap<>();

  public TaskScheduler(final TaskFactory taskFactory) {
    this.taskFactory = taskFactory;
  }

  public TaskFactory getTaskFactory() {
    return taskFactory;
  }

  public List<TaskInfo> listsTasks() {
    return new ArrayList<>(tasks.values());
  }

  public TaskInfo getTaskById(final String id) {
    return id == null ? null : tasks.get(id);
  }

  public TaskInfo scheduleTask(final TaskConfiguration configuration, final Schedule schedule) {
    if (taskFactory.getDescriptors().stream().noneMatch(d -> d.getId().equals(configuration.getTypeId()))) {
      throw new IllegalArgumentException("Unknown task type " + configuration.getTypeId());
    }
    if (configuration.getId() == null) {
      configuration.setId(UUID.randomUUID().toString());
    }
    TaskInfo info = new TaskInfo()
    {
      @Override
      public String getId() {
        return configuration.getId();
      }

      @Override
      public String getTypeId() {
        return configuration.getTypeId();
      }

      @Override
      public TaskConfiguration getConfiguration() {
        return configuration;
      }

      @Override
      public Schedule getSchedule() {
        return schedule;
      }
    };
    tasks.put(info.getId(), info);
    return info;
  }
}
