/*
 * Stand-in for the host's form fields: a message shown as a banner at the top or bottom of a form, holding no value.
 */
package org.sonatype.nexus.formfields;

public class AlertBannerFormField
    extends AbstractFormField<Void>
{
  public enum Position
  {
    TOP, BOTTOM
  }

  public AlertBannerFormField(final Position position, final String message) {
    super("alertBanner" + position, null, message, false);
    getAttributes().put("position", position.name());
  }

  @Override
  public String getType() {
    return "alertBanner";
  }
}
