/*
 * Stand-in for the older host's form fields: a text field holding a number matching a regular
 * expression.
 */
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends AbstractFormField
{
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required,
                             final String regexValidation)
  {
    super(id, label, helpText, required, regexValidation);
  }

  /**
   * A field taking digits only.
   */
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean required) {
    this(id, label, helpText, required, "[0-9]*");
  }
}
