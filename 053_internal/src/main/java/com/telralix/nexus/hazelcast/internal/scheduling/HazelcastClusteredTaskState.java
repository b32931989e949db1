/*
 * Serializable form of a task's state, stored in each node's Hazelcast map under the task id. The
 * local node builds one from a TaskInfo and writes it with writePortable. A reader rebuilds it
 * through the no-arg constructor and readPortable. Nullable values travel as sentinels because
 * enums are written as names and dates and durations as primitive longs. Both methods must
 * therefore agree on field names and on the sentinel used for each field.
 */
package com.telralix.nexus.hazelcast.internal.scheduling;

import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.hazelcast.nio.serialization.VersionedPortable;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nullable;

import org.sonatype.nexus.scheduling.CurrentState;
import org.sonatype.nexus.scheduling.LastRunState;
import org.sonatype.nexus.scheduling.TaskInfo;
import org.sonatype.nexus.scheduling.TaskState;

import static com.google.common.base.Preconditions.checkNotNull;

public class HazelcastClusteredTaskState
    implements VersionedPortable
{
  /**
   * Fixed-id for the class.
   */
  public static final int CLASS_ID = 1;

  private static final String FIELD_STATE = "state";

  private static final String FIELD_RUN_STATE = "runState";

  private static final String FIELD_LAST_END_STATE = "lastEndState";

  private static final String FIELD_LAST_RUN_STARTED = "lastRunStarted";

  private static final String FIELD_LAST_RUN_DURATION = "lastRunDuration";

  private TaskState state;

  private TaskState runState;

  private TaskState lastEndState;

  private Long lastRunDuration;

  private Date lastRunStarted;

  /**
   * Default constructor used during de-serialization.
   */
  public HazelcastClusteredTaskState() {
    // nothing
  }

  /**
   * Copies the current state, which must be non-null, and the optional run state. The three
   * last-run fields stay null when the task has no LastRunState.
   */
  public HazelcastClusteredTaskState(final TaskInfo taskInfo) {
    CurrentState currentState = taskInfo.getCurrentState();
    this.state = checkNotNull(currentState.getState());
    this.runState = currentState.getRunState();
    LastRunState lastRunState = taskInfo.getLastRunState();
    if (lastRunState != null) {
      this.lastEndState = lastRunState.getEndState();
      this.lastRunStarted = lastRunState.getRunStarted();
      this.lastRunDuration = lastRunState.getRunDuration();
    }
  }

  /**
   * This factory id and class id are the pair that Portable serialization records for the type, so
   * they must match on every node that reads these entries.
   */
  @Override
  public int getFactoryId() {
    return 1;
  }

  @Override
  public int getClassId() {
    return CLASS_ID;
  }

  @Override
  public int getClassVersion() {
    return 1;
  }

  public TaskState getState() {
    return state;
  }

  @Nullable
  public TaskState getRunState() {
    return runState;
  }

  @Nullable
  public TaskState getLastEndState() {
    return lastEndState;
  }

  @Nullable
  public Date getLastRunStarted() {
    return lastRunStarted;
  }

  @Nullable
  public Long getLastRunDuration() {
    return lastRunDuration;
  }

  @Override
  public void writePortable(final PortableWriter writer) throws IOException {
    writeEnum(writer, FIELD_STATE, state);
    writeEnum(writer, FIELD_RUN_STATE, runState);
    writeEnum(writer, FIELD_LAST_END_STATE, lastEndState);
    // A primitive long cannot hold null, so a null start time is written as 0 and a null duration
    // as -1. readPortable turns both values back into null.
    writer.writeLong(FIELD_LAST_RUN_STARTED, lastRunStarted != null ? lastRunStarted.getTime() : 0);
    writer.writeLong(FIELD_LAST_RUN_DURATION, lastRunDuration != null ? lastRunDuration : -1);
  }

  /**
   * Handle writing enum state which may be null.
   */
  private void writeEnum(final PortableWriter writer, final String field, final Enum<?> value) throws IOException {
    // A null enum is written as the empty string, which readEnum maps back to null.
    writer.writeUTF(field, value != null ? value.name() : "");
  }

  @Override
  public void readPortable(final PortableReader reader) throws IOException {
    state = readEnum(reader, FIELD_STATE, TaskState.class);
    runState = readEnum(reader, FIELD_RUN_STATE, TaskState.class);
    lastEndState = readEnum(reader, FIELD_LAST_END_STATE, TaskState.class);
    long timestamp = reader.readLong(FIELD_LAST_RUN_STARTED);
    // Example: for a task that has never run, 0 and -1 were written, so both fields read back as
    // null rather than as a date and a negative duration.
    lastRunStarted = timestamp == 0 ? null : new Date(timestamp);
    long duration = reader.readLong(FIELD_LAST_RUN_DURATION);
    lastRunDuration = duration == -1 ? null : duration;
  }

  /**
   * Handle reading enum state which may be null.
   */
  private <E extends Enum<E>> E readEnum(final PortableReader reader, final String field,
                                         final Class<E> type) throws IOException
  {
    String name = reader.readUTF(field);

    try {
      // A name that is not a TaskState constant makes valueOf throw. It is rethrown as an
      // IOException that names the field.
      return name.isEmpty() ? null : Enum.valueOf(type, name);
    }
    catch (IllegalArgumentException e) {
      // map internal illegal argument error to IOException for de-serialization framework
      throw new IOException("Incompatible data for field " + field, e);
    }
  }
}
