package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.TaskConfigurationListXO;
import com.telralix.nexus.common.configuration.model.TaskConfigurationXO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Imports and exports scheduled tasks under the "task_list" configuration type. On import each
 * listed task produces exactly one status, so one bad entry never stops the others.
 */
@Component
@Scope("singleton")
public class TaskConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(TaskConfigurationSource.class);

  private final TaskScheduler taskScheduler;

  private final TaskDuplicateChecker taskDuplicateChecker;

  private final BlobStoreManager blobStoreManager;

  @Autowired
  public TaskConfigurationSource(
      final TaskScheduler taskScheduler,
      final TaskDuplicateChecker taskDuplicateChecker,
      final BlobStoreManager blobStoreManager)
  {
    this.taskScheduler = taskScheduler;
    this.taskDuplicateChecker = taskDuplicateChecker;
    this.blobStoreManager = blobStoreManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The section key must match getConfigurationTypeId(). A missing section means nothing to
    // import, not a failure.
    TaskConfigurationListXO taskConfigurationListXO =
        (TaskConfigurationListXO)instanceConfigurationXO.getConfigurationXO("task_list");

    if (taskConfigurationListXO == null) {
      return Collections.emptyList();
    }

    // The checks run in a fixed order: schedule type, task type, duplicates, blob store, parsed
    // schedule, then launch. The first check that rejects a task decides its single status.
    return taskConfigurationListXO.getTaskConfigurationXOs()
            .stream()
            .flatMap(taskConfigurationXO -> {
              // Read outside the try so the catch block can name the task. It may be null, and
              // then messages show "null".
              final String taskName = taskConfigurationXO.getTaskAttributes().get(".name");
              try {
                // Skip tasks with invalid or null schedule type
                String scheduleType = taskConfigurationXO.getScheduleAttributes().get("schedule.type");
                if (scheduleType == null || scheduleType.isEmpty()) {
                  LOG.warn("Task '{}' has invalid or null schedule type - skipping import", taskName);
                  return Stream.of(getFailedStatus(": " + taskName + " has invalid or null schedule"));
                }
                
                // Parse configuration for validation
                TaskConfigurationXO.PseudoTaskConfiguration pseudoTaskConfiguration =
                    taskConfigurationXO.toConfiguration();

                // Check if task type is registered
                String taskTypeId = pseudoTaskConfiguration.getTaskConfiguration().getTypeId();
                // Runs before the duplicate check, so an unknown type is reported as unsupported
                // even if a task with the same id exists.
                if (!isTaskTypeRegistered(taskTypeId)) {
                  LOG.warn("Task '{}' has unsupported task type '{}' - skipping import", taskName, taskTypeId);
                  return Stream.of(getFailedStatus(": " + taskName + " has unsupported task type '" + taskTypeId + "'"));
                }

                // Check for duplicate task before attempting to schedule
                ApplyStatusXO duplicateStatus = checkForDuplicateTask(pseudoTaskConfiguration, taskName);
                // A duplicate gives a NOT_APPLIED status rather than FAILED, so re-importing an
                // existing configuration is not reported as an error.
                if (duplicateStatus != null) {
                  return Stream.of(duplicateStatus);
                }

                // Validate blob store reference (applies to all task types)
                if (pseudoTaskConfiguration.getTaskConfiguration() != null) {
                  // Checked for every task type. A null or empty blobstoreName skips the check.
                  ApplyStatusXO blobStoreValidation = validateBlobStoreReference(
                      pseudoTaskConfiguration.getTaskConfiguration().getString("blobstoreName"),
                      taskName);
                  if (blobStoreValidation != null) {
                    return Stream.of(blobStoreValidation);
                  }
                }

                // A present schedule.type can still fail to parse into a Schedule. This catches
                // that case before launchTask is called.
                if (pseudoTaskConfiguration.getSchedule() == null) {
                  LOG.warn("Task '{}' has invalid or null schedule - skipping import", taskName);
                  return Stream.of(getFailedStatus(": " + taskName + " has invalid or null schedule"));
                }
                // launchTask parses the configuration again rather than reusing
                // pseudoTaskConfiguration.
                launchTask(taskConfigurationXO);
                return Stream.of(getAppliedStatus(": " + taskName));
              } catch (Exception e) {
                // Any exception from parsing, the checks or scheduling becomes a FAILED status
                // carrying the exception message. The full stack trace goes only to the log.
                LOG.error("Failed to create configuration: {}", taskName, e);
                return Stream.of(getFailedStatus(": " + taskName + " " + e.getMessage()));
              }
            })
            .toList();
  }

  /**
   * Checks for duplicate task by ID and by type+name+schedule.
   * @param pseudoTaskConfiguration the parsed task configuration
   * @param taskName the task name for error messages
   * @return ApplyStatusXO with NOT_APPLIED status if duplicate found, null otherwise
   */
  private ApplyStatusXO checkForDuplicateTask(TaskConfigurationXO.PseudoTaskConfiguration pseudoTaskConfiguration, String taskName) {
    // The id check runs first. The type, name and schedule check only runs when no task with this
    // id exists.
    String taskId = pseudoTaskConfiguration.getTaskConfiguration().getId();
    String taskTypeId = pseudoTaskConfiguration.getTaskConfiguration().getTypeId();

    // Check for duplicate by ID
    TaskInfo existingTaskById = taskDuplicateChecker.findDuplicateById(taskId);
    if (existingTaskById != null) {
      LOG.warn("Task already exists with same ID: {}", taskName);
      return getNotAppliedStatus(": " + taskName + " already exists");
    }

    // Check for duplicate by type + name + schedule type
    TaskInfo duplicateTask = taskDuplicateChecker.findDuplicateByTypeNameSchedule(taskTypeId, taskName, pseudoTaskConfiguration.getSchedule());
    if (duplicateTask != null) {
      LOG.warn("Task already exists with same type, name and schedule: {} (existing ID: {})", taskName, duplicateTask.getId());
      return getNotAppliedStatus(": " + taskName + " already exists (duplicate detected)");
    }

    return null; // No duplicate found
  }

  /**
   * Checks if the task type is registered with the task scheduler.
   * Only check by id, not by name.
   */
  private boolean isTaskTypeRegistered(String taskTypeId) {
    // Check if a task descriptor with this type id exists
    return taskScheduler.getTaskFactory().getDescriptors().stream()
        .anyMatch(descriptor -> descriptor.getId().equals(taskTypeId));
  }

  /**
   * Only tasks whose type has an exposed descriptor are exported. The rest are left out silently.
   */
  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    instanceConfigurationXO.addConfigurationXO(
        TaskConfigurationListXO.from(
            taskScheduler.listsTasks().stream()
                .filter(this::isTaskExposed)
                .map(TaskConfigurationXO.PseudoTaskConfiguration::new)
                .toList()
        )
    );
  }

  /**
   * Only a non-null schedule reaches the scheduler. Otherwise the raw attributes are logged and
   * nothing is scheduled.
   */
  private void launchTask(final TaskConfigurationXO taskConfigurationXO) {
    TaskConfigurationXO.PseudoTaskConfiguration pseudoTaskConfiguration =
        taskConfigurationXO.toConfiguration();
    if (pseudoTaskConfiguration.getSchedule() != null) {
      taskScheduler.scheduleTask(pseudoTaskConfiguration.getTaskConfiguration(),
          pseudoTaskConfiguration.getSchedule());
    } else {
      LOG.error("Failed to apply task due to invalid schedule type. TaskAttributes {} ScheduleAttributes {}",
          taskConfigurationXO.getTaskAttributes(), taskConfigurationXO.getScheduleAttributes());
    }
  }

  /**
   * A task whose type id has no registered descriptor counts as not exposed.
   */
  protected boolean isTaskExposed(final TaskInfo taskInfo) {
    TaskDescriptor descriptor = taskScheduler.getTaskFactory().getDescriptors().stream()
        .filter(d -> d.getId().equals(taskInfo.getTypeId()))
        .findFirst()
        .orElse(null);

    if (descriptor != null && descriptor.isExposed()) {
      return true;
    }
    return false;
  }

  /**
   * Validates a blob store using BlobStoreManager.
   * 
   * Supports:
   * - "(All Blob Stores)" special value (valid as long as at least one blob store exists)
   * - Comma-separated list of blob store names (e.g., "store1,store2")
   * - Single blob store name
   * 
   * @param blobStoreName the blob store name (can be single or comma-separated)
   * @param taskName the task name for error messages
   * @return ApplyStatusXO with FAILED status if any blob store doesn't exist, null if all exist or special value
   */
  private ApplyStatusXO validateBlobStoreReference(String blobStoreName, String taskName) {
    // No blob store named means there is nothing to validate.
    if (blobStoreName == null || blobStoreName.isEmpty()) {
      return null;
    }

    String trimmedBlobStoreName = blobStoreName.trim();
    
    // Special case: "(All Blob Stores)" means "use all available blob stores"
    if ("(All Blob Stores)".equals(trimmedBlobStoreName)) {
      // The match is exact and case-sensitive after trimming. It only needs at least one blob
      // store to exist.
      if (!blobStoreManager.browse().iterator().hasNext()) {
        return getFailedStatus(": " + taskName + " references all blob stores but none exist");
      }
      return null;
    }

    // Split by comma and validate each blob store
    Optional<String> missingBlobStore = Arrays.stream(trimmedBlobStoreName.split(","))
        .map(String::trim)
        .filter(name -> !name.isEmpty()) // Skip empty entries
        .filter(name -> blobStoreManager.get(name) == null)
        .findFirst();

    if (missingBlobStore.isPresent()) {
      String missing = missingBlobStore.get();
      LOG.warn("Task '{}' references non-existent blob store '{}' - skipping import", taskName, missing);
      return getFailedStatus(": " + taskName + " references non-existent blob store '" + missing + "'");
    }

    return null;
  }

  /**
   * Must stay equal to the key read in doApplyToInstance.
   */
  @Override
  public String getConfigurationTypeId() {
    return "task_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return TaskConfigurationListXO.class;
  }
}
