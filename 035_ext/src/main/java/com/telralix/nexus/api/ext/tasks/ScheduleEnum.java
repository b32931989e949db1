/*
 * Maps each allowed schedule type to the lowercase string used in requests and resolves such
 * strings back to a constant, ignoring case.
 */
package com.telralix.nexus.api.ext.tasks;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Enum defining all permissible values of schedule
 */
public enum ScheduleEnum {

  MANUAL("manual"),
  CRON("cron"),
  ONCE("once"),
  HOURLY("hourly"),
  DAILY("daily"),
  WEEKLY("weekly"),
  MONTHLY("monthly");

  private final String value;

  ScheduleEnum(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  // Static method to find a ScheduleEnum by value (case insensitive)
  public static ScheduleEnum fromValue(String value) {
    // A null argument matches no constant, because equalsIgnoreCase returns false for null, so it
    // falls through to the exception.
    for (ScheduleEnum schedule : values()) {
      if (schedule.value.equalsIgnoreCase(value)) {
        return schedule;
      }
    }
    // The message lists the constant names, such as MANUAL and CRON, not the lowercase values that
    // fromValue actually compares against.
    throw new IllegalArgumentException("Invalid schedule type '" + value + "'. " +
            "Valid schedule types are : "+ Arrays.stream(ScheduleEnum.values())
      .map(Enum::name)
      .collect(Collectors.joining(",")));
  }
}
