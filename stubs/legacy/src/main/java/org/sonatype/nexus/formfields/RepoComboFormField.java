/*
 * Stand-in for the older host's form fields: a field choosing one repository from a list.
 */
package org.sonatype.nexus.formfields;

public class RepoComboFormField
    extends AbstractFormField
{
  public RepoComboFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }
}
