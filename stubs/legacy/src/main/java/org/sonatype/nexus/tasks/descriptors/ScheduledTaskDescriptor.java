/*
 * Stand-in for the older host's scheduler: describes a type of task and its form.
 */
package org.sonatype.nexus.tasks.descriptors;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public interface ScheduledTaskDescriptor
{
  String getId();

  String getName();

  List<FormField> formFields();

  /**
   * Whether users can create tasks of this type.
   */
  boolean isExposed();
}
