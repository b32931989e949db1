/*
 * Append-only list of timestamped messages for one step; Step.run and StepContext.log add to it
 * while other threads may iterate it.
 */
package com.telralix.nexus.migration.plan;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 * Log of a step's progress messages, readable while the step runs.
 */
public class ProgressLog
    implements Iterable<ProgressLog.Entry>
{
  /**
   * Copy-on-write: each iterator reads a snapshot, so reading while the step appends never throws
   * ConcurrentModificationException.
   */
  private final List<Entry> entries = new CopyOnWriteArrayList<>();

  public void add(final String format, final Object... args) {
    // The message is formatted only when arguments are given, so add("50% done") is stored as is,
    // while add("%d done", 5) gives "5 done".
    entries.add(new Entry(DateTime.now(), args.length == 0 ? format : String.format(format, args)));
  }

  @Override
  public Iterator<Entry> iterator() {
    return entries.iterator();
  }

  public static class Entry
  {
    private final DateTime timestamp;

    private final String message;

    public Entry(final DateTime timestamp, final String message) {
      this.timestamp = timestamp;
      this.message = message;
    }

    public DateTime getTimestamp() {
      return timestamp;
    }

    public String getMessage() {
      return message;
    }
  }
}
