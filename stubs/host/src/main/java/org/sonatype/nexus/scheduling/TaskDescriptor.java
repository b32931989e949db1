/*
 * Stand-in for the host's scheduler API: describes a task type a plugin offers.
 */
package org.sonatype.nexus.scheduling;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public interface TaskDescriptor
{
  String getId();

  String getName();

  /**
   * The task class; the scheduler gets a fresh instance of it from the context for each run.
   */
  Class<? extends Task> getType();

  List<FormField> getFormFields();

  /**
   * Whether tasks of this type are shown to users.
   */
  boolean isVisible();

  /**
   * Whether tasks of this type are shown to (and exported for) users.
   */
  boolean isExposed();

  /**
   * Whether a run cut off by a stop of the server is run again at the next start.
   */
  boolean isRequestRecovery();

  /**
   * A new configuration of this type, with the descriptor's settings.
   */
  TaskConfiguration createTaskConfiguration();

  /**
   * Called on a configuration of this type before it is scheduled.
   */
  void completeConfiguration(TaskConfiguration configuration);
}
