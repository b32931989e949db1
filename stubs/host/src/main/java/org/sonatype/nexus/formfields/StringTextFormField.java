/*
 * Stand-in for the host's form fields: a line of text.
 */
package org.sonatype.nexus.formfields;

public class StringTextFormField
    extends AbstractFormField<String>
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "string";
  }
}
