/*
 * Converts a scheduled task between two string maps, one for task settings and one for schedule
 * settings, and a PseudoTaskConfiguration that pairs a TaskConfiguration with a Schedule. from
 * flattens both parts through asMap. toConfiguration rebuilds the TaskConfiguration from the task
 * map and lets toSchedule choose a Schedule subclass from the schedule.type entry. Schedule types
 * that cannot be rebuilt are logged and give a null schedule rather than an error.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.schedule.Cron;
import org.sonatype.nexus.scheduling.schedule.Daily;
import org.sonatype.nexus.scheduling.schedule.Hourly;
import org.sonatype.nexus.scheduling.schedule.Manual;
import org.sonatype.nexus.scheduling.schedule.Monthly;
import org.sonatype.nexus.scheduling.schedule.Once;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.Weekly;

public class TaskConfigurationXO
{
  /**
   * Used only by toSchedule, to report schedule types that produce no Schedule.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TaskConfigurationXO.class);

  private Map<String, String> taskAttributes;

  /**
   * Read by toSchedule under the keys schedule.type, schedule.startAt, schedule.cronExpression,
   * schedule.clientTimeZone and schedule.daysToRun. Which keys matter depends on the type.
   */
  private Map<String, String> scheduleAttributes;

  // Constructor

  public TaskConfigurationXO() {
    // noop
  }

  // Getters / Setters

  public Map<String, String> getTaskAttributes() {
    return taskAttributes;
  }

  public void setTaskAttributes(Map<String, String> taskAttributes) {
    this.taskAttributes = taskAttributes;
  }

  public Map<String, String> getScheduleAttributes() {
    return scheduleAttributes;
  }

  public void setScheduleAttributes(Map<String, String> scheduleAttributes) {
    this.scheduleAttributes = scheduleAttributes;
  }

  // equals / hashCode

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final TaskConfigurationXO that = (TaskConfigurationXO) o;
    // Both maps are compared with Map equality, so the order of entries does not matter.
    return Objects.equals(getTaskAttributes(), that.getTaskAttributes()) &&
            Objects.equals(getScheduleAttributes(), that.getScheduleAttributes());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getTaskAttributes(), getScheduleAttributes());
  }

  public PseudoTaskConfiguration toConfiguration() {
    final TaskConfiguration taskConfiguration = new TaskConfiguration();
    taskConfiguration.addAll(getTaskAttributes());

    // The task map is copied into a fresh TaskConfiguration first. The schedule half may be null
    // for now or unknown types.
    return new PseudoTaskConfiguration(taskConfiguration, toSchedule());
  }

  private Schedule toSchedule() {
    // A switch on a String throws NullPointerException when schedule.type is absent, so the
    // schedule map must always carry it. For example, type daily reads only schedule.startAt,
    // while cron also needs schedule.cronExpression and schedule.clientTimeZone.
    switch (getScheduleAttributes().get("schedule.type")) {
      case "cron":
        return new Cron(
                Schedule.stringToDate(getScheduleAttributes().get("schedule.startAt")),
                getScheduleAttributes().get("schedule.cronExpression"),
                getScheduleAttributes().get("schedule.clientTimeZone"));
      case "daily":
        return new Daily(Schedule.stringToDate(getScheduleAttributes().get("schedule.startAt")));
      case "hourly":
        return new Hourly(Schedule.stringToDate(getScheduleAttributes().get("schedule.startAt")));
      case "manual":
        return new Manual();
      case "monthly":
        // Monthly and weekly parse schedule.daysToRun as comma-separated values into a set,
        // mapping each value through the day type's stringToDay converter.
        return new Monthly(
                Schedule.stringToDate(getScheduleAttributes().get("schedule.startAt")),
                Schedule.csvToSet(getScheduleAttributes().get("schedule.daysToRun"), Monthly.CalendarDay.stringToDay));
      case "now":
        // 'Now' schedules are not supported, so no schedule is produced
        LOG.warn("Task with 'Now' schedule type is not supported in cloud migration");
        return null;
      case "once":
        return new Once(Schedule.stringToDate(getScheduleAttributes().get("schedule.startAt")));
      case "weekly":
        return new Weekly(
                Schedule.stringToDate(getScheduleAttributes().get("schedule.startAt")),
                Schedule.csvToSet(getScheduleAttributes().get("schedule.daysToRun"), Weekly.Weekday.stringToDay));
    }
    // Unknown schedule type
    LOG.error("Encountered invalid Task -> Schedule Type. TaskAttributes {} ScheduleAttributes {}",
            getTaskAttributes(), getScheduleAttributes());
    // Reached for any type not listed above. Both attribute maps are logged so the entry can be
    // traced, and the result is null, as in the now case.
    return null;
  }

  public static TaskConfigurationXO from(final PseudoTaskConfiguration pseudoTaskConfiguration) {
    TaskConfigurationXO xo = new TaskConfigurationXO();

    xo.setTaskAttributes(pseudoTaskConfiguration.getTaskConfiguration().asMap());
    // A pair whose schedule is null, such as one toConfiguration built for a now task, throws here
    // because asMap is called on it.
    xo.setScheduleAttributes(pseudoTaskConfiguration.getSchedule().asMap());

    return xo;
  }

  /**
   * Holds a Task Configuration together with its Schedule.
   */
  public static final class PseudoTaskConfiguration
  {
    private TaskConfiguration taskConfiguration;

    /**
     * Null when toConfiguration created the pair for a now or unknown schedule type.
     */
    private Schedule schedule;

    // Constructors

    public PseudoTaskConfiguration(TaskInfo taskInfo) {
      this.taskConfiguration = taskInfo.getConfiguration();
      this.schedule = taskInfo.getSchedule();
    }

    public PseudoTaskConfiguration(TaskConfiguration taskConfiguration, Schedule schedule) {
      this.taskConfiguration = taskConfiguration;
      this.schedule = schedule;
    }

    // Getters / Setters

    public TaskConfiguration getTaskConfiguration() {
      return taskConfiguration;
    }

    public void setTaskConfiguration(TaskConfiguration taskConfiguration) {
      this.taskConfiguration = taskConfiguration;
    }

    public Schedule getSchedule() {
      return schedule;
    }

    public void setSchedule(Schedule schedule) {
      this.schedule = schedule;
    }
  }
}
