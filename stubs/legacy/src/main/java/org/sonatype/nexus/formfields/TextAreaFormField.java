/*
 * Stand-in for the older host's form fields: a multi-line text field.
 */
package org.sonatype.nexus.formfields;

public class TextAreaFormField
    extends AbstractFormField
{
  public TextAreaFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }
}
