/*
 * Checks task templates sent for creating or updating tasks and throws ValidationErrorsException
 * at the first problem found. Creation checks the type, then the frequency, then the properties
 * against the descriptor of the template's type. Updates skip the type check and validate the
 * properties against the existing task's type id. The frequency checks cover the schedule name,
 * the time-zone offset, the day ranges for weekly and monthly schedules, and the cron syntax. Task
 * descriptors are looked up by id in the TaskScheduler's task factory.
 */
package com.telralix.nexus.api.ext.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.DateTimeException;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.quartz.CronExpression;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.TaskDescriptor;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class TaskTemplateValidator
{
  private final TaskScheduler taskScheduler;

  private final RepositoryManager repositoryManager;

  private static final String REPOSITORY_PROPERTY = "repositoryName";
  /**
   * A repositoryName value of "*" skips the existence check for the repository.
   */
  public static final String ALL_REPOSITORIES = "*";

  @Inject
  public TaskTemplateValidator(
      final TaskScheduler taskScheduler,
      final RepositoryManager repositoryManager)
  {
    this.taskScheduler = Objects.requireNonNull(taskScheduler);
    this.repositoryManager = Objects.requireNonNull(repositoryManager);
  }

  /**
   * Checks if the TaskTemplateXO is valid for creating a new task.
   * this also checks for the mandatory field "type".
   * @param taskTemplate {@link TaskTemplateXO}
   * @throws ValidationErrorsException if the taskTemplate is not valid
   */

  public void checkValid(final TaskTemplateXO taskTemplate) {
    validateType(taskTemplate);
    validateFrequency(taskTemplate);
    // validateType has already confirmed that a descriptor exists, so the lookup inside
    // validateProperties cannot fail on this path.
    validateProperties(taskTemplate, taskTemplate.getType());
  }

  /**
   * Checks if the TaskTemplateXO is valid for editing an existing task.
   * The properties are validated against the task type of the TaskInfo.
   *
   * @param taskTemplate {@link TaskTemplateXO}
   * @param taskInfo the existing task
   * @throws ValidationErrorsException if the taskTemplate is not valid
   */
  public void checkValid(final TaskTemplateXO taskTemplate, final TaskInfo taskInfo) {
    validateFrequency(taskTemplate);
    // Any type given in the template is ignored here; the properties must fit the type of the task
    // being edited.
    validateProperties(taskTemplate, taskInfo.getTypeId());
  }

  private void validateFrequency(final TaskTemplateXO taskTemplate) {
    // The schedule check must run first because it turns an unknown schedule into a
    // ValidationErrorsException, and the later steps call fromValue again on the assumption that
    // it succeeds.
    validateFrequencySchedule(taskTemplate);
    validateFrequencyTimeZoneOffset(taskTemplate.getFrequency());
    validateFrequencyRecurringDays(taskTemplate);
    validateFrequencyCron(taskTemplate);
  }

  private void validateType(final TaskTemplateXO taskTemplate) {
    getTaskDescriptor(taskTemplate.getType()).orElseThrow(() -> new ValidationErrorsException("Invalid task type"));

  }

  private void validateFrequencySchedule(final TaskTemplateXO taskTemplate) {
    try {
      String scheduleString = taskTemplate.getFrequency().getSchedule();
      ScheduleEnum.fromValue(scheduleString);
    } catch (IllegalArgumentException ex) {
      throw new ValidationErrorsException(ex.getMessage());
    }
  }

  private void validateFrequencyTimeZoneOffset(final FrequencyXO frequencyXO) {
    try {
      // A null or empty offset is treated as UTC. A value such as "+25:00" makes ZoneOffset.of
      // throw, and the original string is reported in the message.
      String offSet = null == frequencyXO.getTimeZoneOffset() || frequencyXO.getTimeZoneOffset().isEmpty() ? ZoneOffset.UTC.getId() :
              frequencyXO.getTimeZoneOffset();
      ZoneOffset.of(offSet);
    } catch (DateTimeException e) {
      String message = String.format("Invalid time zone offset '%s'", frequencyXO.getTimeZoneOffset());
      throw new ValidationErrorsException(message);
    }
  }

  private void validateFrequencyRecurringDays(final TaskTemplateXO taskTemplate) {
    String scheduleString = taskTemplate.getFrequency().getSchedule();
    ScheduleEnum schedule = ScheduleEnum.fromValue(scheduleString);
    Integer[] recurringDays = taskTemplate.getFrequency().getRecurringDays();

    if(schedule.equals(ScheduleEnum.WEEKLY)) {
      // Only the first out-of-range day is reported, so [2, 9, 0] reports 9.
      Arrays.stream(recurringDays)
              .filter(filterDays(1, 7))
              .findFirst()
              .ifPresent(handleInvalidDay());
    } else if(schedule.equals(ScheduleEnum.MONTHLY)) {
      // Any value above 31 is rejected here.
      Arrays.stream(recurringDays)
              .filter(filterDays(1, 31))
              .findFirst()
              .ifPresent(handleInvalidDay());
    }

  }

  private void validateFrequencyCron(final TaskTemplateXO taskTemplate) {
    String scheduleString = taskTemplate.getFrequency().getSchedule();
    ScheduleEnum schedule = ScheduleEnum.fromValue(scheduleString);

    if(schedule.equals(ScheduleEnum.CRON)) {
      // Quartz expressions begin with a seconds field, so "0 0 12 * * ?" is accepted.
      if(!CronExpression.isValidExpression(taskTemplate.getFrequency().getCronExpression())) {
        throw new ValidationErrorsException("Invalid cron expression");
      }
    }
  }

  private void validateProperties(final TaskTemplateXO taskTemplate, final String taskType) {
      TaskDescriptor taskDescriptor = getTaskDescriptor(taskType)
              .orElseThrow(() -> new ValidationErrorsException("Invalid task type"));
      checkRequiredProperties(taskTemplate, taskDescriptor);
      checkInvalidProperties(taskTemplate, taskDescriptor);
  }


  private void checkRequiredProperties(final TaskTemplateXO taskTemplate, final TaskDescriptor taskDescriptor) {
    // Checking stops at the first required field that is missing or empty.
    taskDescriptor.getFormFields().forEach(formField -> {
      if (formField.isRequired()) {
        String propertyId = formField.getId();
        String propertyValue = taskTemplate.getProperties().get(propertyId);

        if (propertyValue == null || propertyValue.isEmpty()) {
          String message = String.format("Property '%s' not found", formField.getId());
          throw new ValidationErrorsException(message);
        }

        // Repository existence is checked only when repositoryName is a required form field; an
        // optional repositoryName is not looked up.
        if (propertyId.equals(REPOSITORY_PROPERTY) && !ALL_REPOSITORIES.equals(propertyValue)) {
          validateRepositoryExists(propertyValue);
        }
      }
    });
  }

  private void checkInvalidProperties(final TaskTemplateXO taskTemplate,
                                      final TaskDescriptor taskDescriptor) {
    // Every supplied key must equal some form field id exactly, case included.
    taskTemplate.getProperties().forEach(
      (key, value) -> taskDescriptor.getFormFields().stream()
      .filter(formField -> formField.getId().equals(key))
      .findAny()
      .orElseThrow(() -> {
        String message = String.format("Invalid property '%s'", key);
        return new ValidationErrorsException(message);
      })
    );
  }

  private void validateRepositoryExists(String repoName) {
    Repository repository = repositoryManager.get(repoName);
    // A null result from the repository manager is treated as an unknown repository name.
    if(repository == null) {
      String message = String.format("Invalid repository name '%s'", repoName);
      throw new ValidationErrorsException(message);
    }
  }

  private Optional<TaskDescriptor> getTaskDescriptor(String type) {
    // A null type matches no descriptor because equals(null) is false, so callers report "Invalid
    // task type".
    return taskScheduler.getTaskFactory().getDescriptors().stream()
            .filter(taskDescriptor -> taskDescriptor.getId().equals(type))
            .findFirst();
  }

  /**
   * Throwing inside the consumer is how ifPresent turns an invalid day that was found into a
   * validation error.
   */
  private static Consumer<Integer> handleInvalidDay() {
    return day -> {
      String message = String.format("Invalid recurring day '%d'", day);
      throw new ValidationErrorsException(message);
    };
  }

  private static Predicate<Integer> filterDays(final int initial, final int end) {
    // The predicate is true for days outside the range, so it selects the invalid ones:
    // filterDays(1, 7) selects 0 and 8 but neither 1 nor 7.
    return day -> day < initial || day > end;
  }
}
