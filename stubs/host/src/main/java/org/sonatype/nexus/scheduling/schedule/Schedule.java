/*
 * Stand-in for the host's scheduler API: when a task runs, as "schedule.*" string attributes.
 */
package org.sonatype.nexus.scheduling.schedule;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class Schedule
{
  private final Map<String, String> attributes = new LinkedHashMap<>();

  protected Schedule(final String type) {
    attributes.put("schedule.type", type);
  }

  protected Schedule(final String type, final Date startAt) {
    this(type);
    set("schedule.startAt", dateToString(startAt));
  }

  protected void set(final String key, final String value) {
    if (value != null) {
      attributes.put(key, value);
    }
  }

  public Map<String, String> asMap() {
    return new LinkedHashMap<>(attributes);
  }

  public static String dateToString(final Date date) {
    return date == null ? null : date.toInstant().toString();
  }

  public static Date stringToDate(final String text) {
    return text == null ? null : Date.from(Instant.parse(text));
  }

  public static <T> String setToCsv(final Set<T> values) {
    return values.stream().map(String::valueOf).collect(Collectors.joining(","));
  }

  public static <T extends Comparable<T>> Set<T> csvToSet(final String csv, final Function<String, T> parser) {
    if (csv == null || csv.isBlank()) {
      return new TreeSet<>();
    }
    return Arrays.stream(csv.split(",")).map(String::trim).map(parser).collect(Collectors.toCollection(TreeSet::new));
  }
}
