/*
 * Builds a Schedule from the TaskScheduler's schedule factory out of a FrequencyXO. Cron and
 * manual are resolved first and need no start date. The other types read the start date as epoch
 * milliseconds and truncate it to the minute in the server's default zone. For weekly and monthly,
 * the recurring days are taken as client-side days and passed to TimeZoneUtils together with the
 * client and server local date-times of the same instant. The client offset comes from the
 * request's offset string, and a blank string means UTC.
 */
package com.telralix.nexus.api.ext.tasks;

import com.google.common.base.Preconditions;
import com.telralix.nexus.api.ext.tasks.utils.TimeZoneUtils;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.schedule.Monthly;
import org.sonatype.nexus.scheduling.schedule.Schedule;
import org.sonatype.nexus.scheduling.schedule.Weekly;
import org.springframework.stereotype.Component;

/**
 * Generates Schedule object based on the schedule type
 */

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class ScheduleHelper {

  private final TaskScheduler taskScheduler;

  @Inject
  public ScheduleHelper(final TaskScheduler taskScheduler) {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
  }

  /**
   * Generates new instance of Schedule based on the given frequencyXO in TaskTemplateXo
   *
   * @param frequencyXO {@link FrequencyXO}
   * @return {@link Schedule}
   */
  public Schedule asSchedule(FrequencyXO frequencyXO) {
    // The offset is parsed before the schedule type is checked, so an unparsable offset fails with
    // a DateTimeException even for manual or cron schedules.
    final ZoneOffset clientZoneOffset = getClientZoneOffset(frequencyXO.getTimeZoneOffset());
    // Only cron and manual are matched ignoring case here; the switch below compares exact
    // strings.
    if (ScheduleEnum.CRON.getValue().equalsIgnoreCase(frequencyXO.getSchedule())) {
      // A cron schedule starts from the current time, and its expression is read in the client
      // offset, whose id looks like "+02:00" or "Z".
      return taskScheduler.getScheduleFactory()
              .cron(new Date(), frequencyXO.getCronExpression(), clientZoneOffset.getId());
    } else if("manual".equalsIgnoreCase(frequencyXO.getSchedule())) {
      return taskScheduler.getScheduleFactory().manual();
    }

    if (frequencyXO.getStartDate() == null) {
      throw new RuntimeException("startDate is null");
    }
    final Instant startDateUTC = Instant.ofEpochMilli(frequencyXO.getStartDate());
    // The same instant can fall on different local days for client and server. At 23:30 UTC, a
    // client at +02:00 sees 01:30 on the next day, while a server running in UTC still sees 23:30.
    final LocalDateTime startDateClient = LocalDateTime.ofInstant(startDateUTC, ZoneId.of(clientZoneOffset.getId()));
    final LocalDateTime startDateServer = LocalDateTime.ofInstant(startDateUTC, ZoneId.systemDefault());
    // The Calendar uses the server's default zone, and zeroing the seconds and milliseconds makes
    // the schedule start on a whole minute, so 10:15:42.500 becomes 10:15:00.000.
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(frequencyXO.getStartDate());
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);

    // A null schedule string reaching this switch throws a NullPointerException.
    switch (frequencyXO.getSchedule()) {
      case "once":
        return taskScheduler.getScheduleFactory().once(date.getTime());
      case "hourly":
        return taskScheduler.getScheduleFactory().hourly(date.getTime());
      case "daily":
        return taskScheduler.getScheduleFactory().daily(date.getTime());
      case "weekly":
        // Each recurringDay counts from 1 and is reduced by one to form an index into
        // Weekly.Weekday.values() after the shift, so the shifted value must lie in 0..6.
        // Collecting to a Set drops repeated days.
        return taskScheduler.getScheduleFactory().weekly(
                date.getTime(),
                Arrays.stream(frequencyXO.getRecurringDays())
                        .map(recurringDay ->
                                Weekly.Weekday.values()[TimeZoneUtils.shiftWeekDay(recurringDay - 1, startDateClient,
                                        startDateServer)])
                        .collect(Collectors.toSet())
        );

      case "monthly":
        return taskScheduler.getScheduleFactory().monthly(
                date.getTime(),
                Arrays.stream(frequencyXO.getRecurringDays())
                        .map(recurringDay -> {
                          // The value 999 stands for the last day of the month, and it is passed
                          // on without any time-zone shift.
                          if (recurringDay == 999) {
                            return Monthly.CalendarDay.lastDay();
                          } else {
                            return Monthly.CalendarDay.day(TimeZoneUtils.shiftMonthDay(recurringDay, startDateClient,
                                    startDateServer));
                          }
                        })
                        .collect(Collectors.toSet()));
      default :
        throw  new ValidationErrorsException("Invalid schedule type '" + frequencyXO.getSchedule() + ". Valid schedule types are : "+ Arrays.stream(ScheduleEnum.values())
                .map(Enum::name)
                .collect(Collectors.joining(",")));
    }
  }

  /**
   * A null, empty or whitespace-only string means UTC. Any other string must parse with
   * ZoneOffset.of, for example "+05:30", or a DateTimeException is thrown.
   */
  private ZoneOffset getClientZoneOffset(final String timeZoneOffset) {
    if (StringUtils.isBlank(timeZoneOffset)) {
      return ZoneOffset.UTC;
    }

    return ZoneOffset.of(timeZoneOffset);
  }
}
