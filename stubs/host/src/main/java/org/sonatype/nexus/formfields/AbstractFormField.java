/*
 * Stand-in for the host's form fields: the common part of a form field.
 */
package org.sonatype.nexus.formfields;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractFormField<T>
    implements FormField<T>
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  private T initialValue;

  private final Map<String, Object> attributes = new LinkedHashMap<>();

  protected AbstractFormField(
      final String id,
      final String label,
      final String helpText,
      final boolean required,
      final T initialValue)
  {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.required = required;
    this.initialValue = initialValue;
  }

  protected AbstractFormField(final String id, final String label, final String helpText, final boolean required) {
    this(id, label, helpText, required, null);
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getHelpText() {
    return helpText;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public T getInitialValue() {
    return initialValue;
  }

  public void setInitialValue(final T initialValue) {
    this.initialValue = initialValue;
  }

  @Override
  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
