/*
 * Stand-in for the host's form fields: a fixed label and text in a form, holding no value.
 */
package org.sonatype.nexus.formfields;

public class StaticInfoFormField
    extends AbstractFormField<Void>
{
  public StaticInfoFormField(final String id, final String label, final String text) {
    super(id, label, text, false);
  }

  @Override
  public String getType() {
    return "staticInfo";
  }
}
