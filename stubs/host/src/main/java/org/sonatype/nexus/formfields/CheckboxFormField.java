/*
 * Stand-in for the host's form fields: a yes/no field.
 */
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends AbstractFormField<Boolean>
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "checkbox";
  }

  public CheckboxFormField withInitialValue(final Boolean value) {
    setInitialValue(value);
    return this;
  }
}
