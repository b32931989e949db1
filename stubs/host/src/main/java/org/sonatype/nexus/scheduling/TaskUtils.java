/*
 * Stand-in for the host's scheduler API: checks tasks make before they start or are created.
 */
package org.sonatype.nexus.scheduling;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.springframework.stereotype.Component;

@Component
public class TaskUtils
{
  private final TaskScheduler taskScheduler;

  public TaskUtils(final TaskScheduler taskScheduler) {
    this.taskScheduler = taskScheduler;
  }

  /**
   * Refuses to go on while another task of one of the types runs whose configuration holds, under one of the
   * keys, one of the listed values.
   *
   * @throws IllegalStateException naming the conflicting task
   */
  public void checkForConflictingTasks(
      final String currentTaskId,
      final String currentTaskName,
      final List<String> conflictingTypeIds,
      final Map<String, List<String>> conflictingConfiguration)
  {
    taskScheduler.listsTasks().stream()
        .filter(task -> !task.getId().equals(currentTaskId))
        .filter(task -> conflictingTypeIds.contains(task.getTypeId()))
        .filter(task -> task.getCurrentState().getState().isRunning())
        .filter(task -> conflictingConfiguration.entrySet().stream()
            .anyMatch(e -> e.getValue().contains(task.getConfiguration().getString(e.getKey()))))
        .findFirst()
        .ifPresent(task -> {
          throw new IllegalStateException("Cannot start task '" + currentTaskName + "': task '" + task.getName()
              + "' is running and conflicts with it. Please restart this task once the other completes.");
        });
  }

  /**
   * Checks a task created through the REST API: it needs a name.
   *
   * @throws ValidationErrorsException when it is refused
   */
  public void validateTaskCreationForAPI(
      final String name,
      final String typeId,
      final Map<String, String> properties,
      final Schedule schedule)
  {
    if (name == null || name.isBlank()) {
      throw new ValidationErrorsException().withError("name", "Task name is required");
    }
  }
}
