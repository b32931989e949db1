/*
 * Stand-in for the host's form fields: a number, optionally bounded.
 */
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends AbstractFormField<Number>
{
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "number";
  }

  public NumberTextFormField withInitialValue(final Number value) {
    setInitialValue(value);
    return this;
  }

  public NumberTextFormField withMinimumValue(final Number minimum) {
    getAttributes().put("minValue", minimum);
    return this;
  }
}
