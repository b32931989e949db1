/*
 * Stand-in for the host's form fields: several lines of text.
 */
package org.sonatype.nexus.formfields;

public class TextAreaFormField
    extends AbstractFormField<String>
{
  public TextAreaFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "textarea";
  }
}
