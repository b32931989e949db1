/*
 * Stand-in for the older host's form fields: a one-line text field.
 */
package org.sonatype.nexus.formfields;

public class StringTextFormField
    extends AbstractFormField
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }
}
