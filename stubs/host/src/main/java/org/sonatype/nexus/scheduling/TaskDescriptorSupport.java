/*
 * Stand-in for the host's scheduler API: base of a task descriptor (type id, task class, name, visibility,
 * form fields).
 */
package org.sonatype.nexus.scheduling;

import java.util.Arrays;
import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.formfields.FormField;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskDescriptorSupport
    extends ComponentSupport
    implements TaskDescriptor
{
  private final String id;

  private final Class<? extends Task> type;

  private final String name;

  private final boolean visible;

  private final boolean exposed;

  private final boolean requestRecovery;

  private final List<FormField> formFields;

  protected TaskDescriptorSupport(
      final String id,
      final Class<? extends Task> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField... formFields)
  {
    this(id, type, name, visible, exposed, false, formFields);
  }

  protected TaskDescriptorSupport(
      final String id,
      final Class<? extends Task> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final boolean requestRecovery,
      final FormField... formFields)
  {
    this.id = checkNotNull(id);
    this.type = checkNotNull(type);
    this.name = checkNotNull(name);
    this.visible = visible;
    this.exposed = exposed;
    this.requestRecovery = requestRecovery;
    this.formFields = new java.util.ArrayList<>(Arrays.asList(formFields));
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class<? extends Task> getType() {
    return type;
  }

  @Override
  public List<FormField> getFormFields() {
    return formFields;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public boolean isExposed() {
    return exposed;
  }

  @Override
  public boolean isRequestRecovery() {
    return requestRecovery;
  }

  @Override
  public TaskConfiguration createTaskConfiguration() {
    return new TaskConfiguration();
  }

  /**
   * Sets the type, the name when none is given, the descriptor's flags, and the form fields' initial values
   * for fields with no value.
   */
  @Override
  public void completeConfiguration(final TaskConfiguration configuration) {
    configuration.setTypeId(id);
    if (configuration.getName() == null) {
      configuration.setName(name);
    }
    configuration.setVisible(isVisible());
    configuration.setExposed(isExposed());
    configuration.setRecoverable(requestRecovery);
    for (FormField<?> field : formFields) {
      if (configuration.getString(field.getId()) == null && field.getInitialValue() != null) {
        configuration.setString(field.getId(), field.getInitialValue().toString());
      }
    }
  }
}
