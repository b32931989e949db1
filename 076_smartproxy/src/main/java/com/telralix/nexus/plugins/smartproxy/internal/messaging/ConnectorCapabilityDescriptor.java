/*
 * Describes the connector capability type to the capability framework: its identifier, display
 * name, form fields, validation, about page and tag. The form field keys reuse the configuration's
 * property constants, so values entered in the form arrive in ConnectorCapabilityConfiguration
 * under the keys it parses. Only the URI field is mandatory; the advertise checkbox and the
 * advertise URI are optional.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Connector {@link Capability} descriptor.
 *
 */
@Named(ConnectorCapabilityDescriptor.TYPE_ID)
@Singleton
public class ConnectorCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  /**
   * ConnectorCapability is named with this same id, which ties the capability to this descriptor.
   */
  @NonNls
  public static final String TYPE_ID = "smartproxy.messaging.connector";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private interface Messages
      extends MessageBundle
  {
    @MessageBundle.DefaultMessage("Smart Proxy: Connector")
    String name();

    @MessageBundle.DefaultMessage("URI")
    String uriLabel();

    @MessageBundle.DefaultMessage("Configures the connector which will listen for client connections")
    String uriHelp();

    @MessageBundle.DefaultMessage("Advertise")
    String advertiseLabel();

    @MessageBundle.DefaultMessage("Enable URI advertising")
    String advertiseHelp();

    @MessageBundle.DefaultMessage("Advertise URI")
    String advertiseUriLabel();

    @MessageBundle.DefaultMessage("URI which will be advertised to clients for establishing connections. Defaults to the URI reported by the connector")
    String advertiseUriHelp();
  }

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The final argument marks the field as required; this is the only field that passes true.
   */
  private final FormField uri = new StringTextFormField(
      ConnectorCapabilityConfiguration.URI,
      messages.uriLabel(),
      messages.uriHelp(),
      true
  );

  private final FormField advertise = new CheckboxFormField(
      ConnectorCapabilityConfiguration.ADVERTISE,
      messages.advertiseLabel(),
      messages.advertiseHelp(),
      false
  );

  private final FormField advertiseUri = new StringTextFormField(
      ConnectorCapabilityConfiguration.ADVERTISE_URI,
      messages.advertiseUriLabel(),
      messages.advertiseUriHelp(),
      false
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
    // The fields are listed in form order: URI, advertise, advertise URI.
    return Arrays.asList(uri, advertise, advertiseUri);
  }

  @Override
  public Validator validator() {
    // A configuration is accepted only when both the listen URI and the advertise URI values pass
    // the URI check.
    return validators().logical().and(
        validators().value().validUri(TYPE, ConnectorCapabilityConfiguration.URI),
        validators().value().validUri(TYPE, ConnectorCapabilityConfiguration.ADVERTISE_URI)
    );
  }

  @Override
  public Validator validator(CapabilityIdentity id) {
    // Updates to an existing capability are checked by the same rules as creation.
    return validator();
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("smartproxy.messaging.connector-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }
}
