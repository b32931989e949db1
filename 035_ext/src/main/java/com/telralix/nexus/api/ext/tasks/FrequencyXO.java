package com.telralix.nexus.api.ext.tasks;

import io.swagger.annotations.ApiModelProperty;

/**
 * When a task created from a template runs, as the client chose it: the schedule kind, the start (epoch
 * milliseconds), the client's time zone offset (e.g. "+02:00"), the recurring days (weekly 1-7 from Sunday,
 * monthly 1-31 or 999 for the last day) and the cron expression.
 */
public class FrequencyXO
{
  @ApiModelProperty(value = "Schedule kind: manual, once, hourly, daily, weekly, monthly or cron", required = true)
  private String schedule;

  @ApiModelProperty("Start date and time, in milliseconds since the epoch")
  private Long startDate;

  @ApiModelProperty("Time zone offset of the client, e.g. +02:00")
  private String timeZoneOffset;

  @ApiModelProperty("Days to run on: weekly 1 (Sunday) to 7, monthly 1 to 31 or 999 for the last day")
  private Integer[] recurringDays = new Integer[0];

  @ApiModelProperty("Cron expression of a cron schedule")
  private String cronExpression;

  public String getSchedule() {
    return schedule;
  }

  public void setSchedule(final String schedule) {
    this.schedule = schedule;
  }

  public Long getStartDate() {
    return startDate;
  }

  public void setStartDate(final Long startDate) {
    this.startDate = startDate;
  }

  public String getTimeZoneOffset() {
    return timeZoneOffset;
  }

  public void setTimeZoneOffset(final String timeZoneOffset) {
    this.timeZoneOffset = timeZoneOffset;
  }

  public Integer[] getRecurringDays() {
    return recurringDays;
  }

  public void setRecurringDays(final Integer[] recurringDays) {
    this.recurringDays = recurringDays == null ? new Integer[0] : recurringDays;
  }

  public String getCronExpression() {
    return cronExpression;
  }

  public void setCronExpression(final String cronExpression) {
    this.cronExpression = cronExpression;
  }
}
