/*
 * Describes the secure connector capability type to the capability framework: its type id, display
 * name, three optional form fields, validation rules, about page and category tag. Its @Named
 * value matches that of SecureConnectorCapability. The field ids are the property keys that
 * SecureConnectorCapabilityConfiguration reads, so the form, the validators and the configuration
 * all work on the same map.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging;

import static com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityConfiguration.ADDRESS;
import static com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityConfiguration.ADVERTISE_URI;
import static com.telralix.nexus.plugins.smartproxy.internal.messaging.SecureConnectorCapabilityConfiguration.PORT;
import static org.sonatype.nexus.plugins.capabilities.CapabilityType.capabilityType;
import static org.sonatype.nexus.plugins.capabilities.Tag.categoryTag;
import static org.sonatype.nexus.plugins.capabilities.Tag.tags;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named("smartproxy.messaging.secure-connector")
@Singleton
public class SecureConnectorCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "smartproxy.messaging.secure-connector";

  /**
   * Built from TYPE_ID and returned by type(); the shutdown inspector uses it to look up
   * capabilities of this kind.
   */
  public static final CapabilityType TYPE = capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The final false marks the field as not required, so an empty entry falls back to the
   * configuration defaults.
   */
  private final FormField port = new NumberTextFormField(
      PORT,
      messages.portLabel(),
      messages.portHelp(),
      false
  );

  private final FormField address = new StringTextFormField(
      ADDRESS,
      messages.addressLabel(),
      messages.addressHelp(),
      false
  );

  private final FormField advertiseUri = new StringTextFormField(
      ADVERTISE_URI,
      messages.advertiseUriLabel(),
      messages.advertiseUriHelp(),
      false
  );

  public SecureConnectorCapabilityDescriptor() {
  }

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
    // Fields are listed with address first, then port, then advertise URI.
    return Arrays.asList(address, port, advertiseUri);
  }

  @Override
  public Validator validator() {
    // Both rules must pass: advertiseUri must parse as a URI and port must be a positive integer.
    return validators().logical().and(
        validators().value().validUri(TYPE, ADVERTISE_URI),
        validators().value().isAPositiveInteger(TYPE, PORT)
    );
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // Creation and update share the same rules; the identity is not consulted.
    return validator();
  }

  @Override
  protected String renderAbout() throws Exception {
    // The about text comes from a template resource rather than the message bundle.
    return render("smartproxy.messaging.secure-connector-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Groups the capability under the Smart Proxy category.
    return tags(
        categoryTag("Smart Proxy")
    );
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy: Secure Connector")
    String name();

    @DefaultMessage("Port")
    String portLabel();

    @DefaultMessage("Configures the port which the connector which will listen for client connections; Defaults to '0' which will use a random port.")
    String portHelp();

    @DefaultMessage("Address")
    String addressLabel();

    @DefaultMessage("Configures the address which the connector will bind to.  Defaults to 0.0.0.0 to bind to all addresses.")
    String addressHelp();

    @DefaultMessage("Advertise URI")
    String advertiseUriLabel();

    @DefaultMessage("URI which will be advertised to clients for establishing connections. Defaults to the URI reported by the connector.")
    String advertiseUriHelp();
  }
}
