/*
 * Stand-in for the older host's form fields: a text field whose value is shown masked.
 */
package org.sonatype.nexus.formfields;

public class PasswordFormField
    extends AbstractFormField
{
  public PasswordFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }
}
