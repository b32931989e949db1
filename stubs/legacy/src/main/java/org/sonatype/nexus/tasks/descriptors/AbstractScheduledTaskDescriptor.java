/*
 * Stand-in for the older host's scheduler: describes a type of task and its form.
 */
package org.sonatype.nexus.tasks.descriptors;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public abstract class AbstractScheduledTaskDescriptor
    implements ScheduledTaskDescriptor
{
  @Override
  public boolean isExposed() {
    return true;
  }

  /**
   * The name the task is registered under.
   */
  public abstract String getId();

  public abstract String getName();

  /**
   * The fields of the task's form; none by default.
   */
  public List<FormField> formFields() {
    return java.util.Collections.emptyList();
  }
}
