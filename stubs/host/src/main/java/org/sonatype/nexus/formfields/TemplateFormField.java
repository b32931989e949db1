/*
 * Stand-in for the host's form fields: a value the form's own template renders (no label of its own).
 */
package org.sonatype.nexus.formfields;

public class TemplateFormField<T>
    extends AbstractFormField<T>
{
  public TemplateFormField(final String id, final boolean required, final T initialValue) {
    super(id, null, null, required, initialValue);
  }

  @Override
  public String getType() {
    return "template";
  }
}
