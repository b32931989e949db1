/*
 * Stand-in for the host's form fields: a URL field.
 */
package org.sonatype.nexus.formfields;

public class UrlFormField
    extends AbstractFormField<String>
{
  public UrlFormField(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  @Override
  public String getType() {
    return "url";
  }
}
