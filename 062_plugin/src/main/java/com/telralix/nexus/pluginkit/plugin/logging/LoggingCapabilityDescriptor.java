/*
 * Describes the logging capability type to the capabilities framework: its type id, display name,
 * a single XML text-area form field and an about page rendered from a template. The field id
 * matches LoggingCapabilityConfiguration.XML, so what the user enters arrives in the property map
 * under the key that configuration reads.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import com.telralix.nexus.pluginkit.support.capability.CapabilityDescriptorSupport;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.TextAreaFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

public class LoggingCapabilityDescriptor
    extends CapabilityDescriptorSupport
{
  @NonNls
  public static final String TYPE_ID = "pluginkit.logging";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The final true argument marks the field as required.
   */
  private final FormField xml = new TextAreaFormField(
     LoggingCapabilityConfiguration.XML,
     messages.xmlLabel(),
     messages.xmlHelp(),
     true
  );

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    return Arrays.asList(xml);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("logging-about.vm");
  }

  //
  // Messages
  //

  private static interface Messages
      extends MessageBundle
  {
    /**
     * These default texts are used when the bundle supplies no translation.
     */
    @DefaultMessage("Plugin-Kit: Logging")
    String name();

    @DefaultMessage("XML")
    String xmlLabel();

    @DefaultMessage("Logback XML configuration")
    String xmlHelp();
  }
}
