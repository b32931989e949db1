/*
 * Stand-in for the host's form fields: the scope of a task run, "duration" (back from now) or "dates" (a range).
 */
package org.sonatype.nexus.formfields;

public class TaskScopeFormField
    extends AbstractFormField<String>
{
  public TaskScopeFormField(final String id, final boolean required, final String initialValue) {
    super(id, null, null, required, initialValue);
  }

  @Override
  public String getType() {
    return "taskScope";
  }
}
