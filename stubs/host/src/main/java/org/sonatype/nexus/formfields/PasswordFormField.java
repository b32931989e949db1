/*
 * Stand-in for the host's form fields: a password field (its value is kept as a secret).
 */
package org.sonatype.nexus.formfields;

public class PasswordFormField
    extends AbstractFormField<String>
{
  public PasswordFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "password";
  }
}
