/*
 * Stand-in for the older host's form fields: a true/false field shown as a checkbox.
 */
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends AbstractFormField
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }
}
