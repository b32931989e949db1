/*
 * Stand-in for the older host's form fields: a field choosing one entry of a list that a named
 * SelectableEntryProvider gives.
 */
package org.sonatype.nexus.formfields;

public class ProviderCombobox
    extends AbstractFormField
{
  private String providerName;

  public ProviderCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required, null);
  }

  /**
   * The name of the provider of the entries.
   */
  public ProviderCombobox named(final String providerName) {
    this.providerName = providerName;
    return this;
  }
}
