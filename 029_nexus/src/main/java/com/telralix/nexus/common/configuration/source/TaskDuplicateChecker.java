package com.telralix.nexus.common.configuration.source;

import java.util.Map;

import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Looks up existing scheduled tasks that clash with an incoming task by id, or by type, name and
 * schedule type.
 */
@Component
@Scope("singleton")
public class TaskDuplicateChecker
{
  private final TaskScheduler taskScheduler;

  @Autowired
  public TaskDuplicateChecker(final TaskScheduler taskScheduler) {
    this.taskScheduler = taskScheduler;
  }

  /**
   * Finds a task by ID.
   * @param taskId the task ID to check
   * @return the existing task if found, null otherwise
   */
  public TaskInfo findDuplicateById(String taskId) {
    return taskScheduler.getTaskById(taskId);
  }

  /**
   * Finds a task with the same type, name, and schedule type.
   * Type and name are checked before the schedule type.
   * Compares schedule types as strings to handle different Schedule implementations.
   * @param taskTypeId the task type ID
   * @param taskName the task name
   * @param incomingSchedule the schedule from the incoming configuration
   * @return the existing duplicate task if found, null otherwise
   */
  public TaskInfo findDuplicateByTypeNameSchedule(String taskTypeId, String taskName, Schedule incomingSchedule) {
    // Scans every scheduled task and returns the first match. taskTypeId and taskName must be
    // non-null, or equals throws NullPointerException.
    return taskScheduler.listsTasks().stream()
        .filter(task -> {
          // First check type and name match (cheap checks)
          if (!taskTypeId.equals(task.getConfiguration().getTypeId())) {
            return false;
          }
          if (!taskName.equals(task.getConfiguration().getName())) {
            return false;
          }
          // Then compare schedule types
          return scheduleTypesMatch(task.getSchedule(), incomingSchedule);
        })
        .findFirst()
        .orElse(null);
  }

  /**
   * Compares schedule types.
   * Uses string-based comparison on schedule.type to handle different Schedule implementations.
   */
  private boolean scheduleTypesMatch(
      Schedule schedule1,
      Schedule schedule2) {

    // Cases where no schedule
    if (schedule1 == null && schedule2 == null) {
      // Two tasks that both lack a schedule count as matching.
      return true;
    }

    // Mismatch as one schedule exists while the other does not
    if (schedule1 == null || schedule2 == null) {
      return false;
    }

    // Schedule type comparison
    Map<String, String> map1 = schedule1.asMap();
    Map<String, String> map2 = schedule2.asMap();
    
    // Only schedule.type is compared, never times or cron expressions. Example: two daily tasks at
    // different hours are treated as duplicates. A missing type on either side means no match.
    String type1 = map1.get("schedule.type");
    String type2 = map2.get("schedule.type");
    if (type1 != null && type1.equals(type2)) {
      return true;
    }

    return false;
  }
}
