/*
 * Describes the "clm" capability type, which holds the Firewall server connection settings: type
 * id, display name, about page, "Firewall" category tag and seven form fields. The singleton
 * builds its form field list once in the constructor and returns that same list from every
 * formFields() call. Labels and help texts come from the Messages bundle, whose defaults are given
 * inline. FirewallAuditCapability uses TYPE in its activation condition, so an audit can only
 * activate while a capability of this type is active.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Tag;
import org.sonatype.nexus.capability.Taggable;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.ComboboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.formfields.TextAreaFormField;
import org.sonatype.nexus.formfields.UrlFormField;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier("clm")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@AvailabilityVersion(from = "1.0")
public class ClmCapabilityDescriptor
    extends CapabilityDescriptorSupport<ClmConfiguration>
    implements Taggable
{
  public static final String TYPE_ID = "clm";
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final List<FormField> formFields;

  public ClmCapabilityDescriptor() {
    // Flags the type as not exposed and hidden; nothing in this class resets them, so they hold
    // for this singleton's whole lifetime.
    setExposed(false);
    setHidden(true);
    // Only url and authenticationType are required (last constructor argument true). The
    // authentication choices load from the "clm_CLM.authTypes" store, with each entry's "type" as
    // the stored id and its "description" as the shown name. The field ids (url, useTrustStore,
    // authenticationType, username, password, timeout, properties) are the keys of the property
    // map that createConfig receives.
    this.formFields = Lists.newArrayList(
        new UrlFormField("url", messages.urlLabel(), messages.urlHelp(), true),
        new CheckboxFormField("useTrustStore", messages.useTrustStoreLabel(), null, false),
        new ComboboxFormField<String>("authenticationType", messages.authenticationTypeLabel(), null, true)
            .withStoreApi("clm_CLM.authTypes")
            .withIdMapping("type")
            .withNameMapping("description"),
        new StringTextFormField("username", messages.usernameLabel(), messages.usernameHelp(), false),
        new PasswordFormField("password", messages.passwordLabel(), messages.passwordHelp(), false),
        new NumberTextFormField("timeout", messages.timeoutLabel(), messages.timeoutHelp(), false),
        new TextAreaFormField("properties", messages.propertiesLabel(), messages.propertiesHelp(), false));
  }

  @Override
  protected ClmConfiguration createConfig(final Map<String, String> properties) {
    // Builds the configuration from the properties alone, without the secrets service and store
    // arguments that ClmCapability passes.
    return new ClmConfiguration(properties);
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
    return formFields;
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("clm-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Puts this type in the "Firewall" category, the same tag that
    // FirewallAuditCapabilityDescriptor returns.
    return Tag.tags(Tag.categoryTag("Firewall"));
  }

  private static interface Messages extends MessageBundle {
    @DefaultMessage("Firewall Configuration")
    String name();

    @DefaultMessage("URL")
    String urlLabel();

    @DefaultMessage("The address of your Firewall")
    String urlHelp();

    @DefaultMessage("Use the Nexus Repository truststore")
    String useTrustStoreLabel();

    @DefaultMessage("Authentication Method")
    String authenticationTypeLabel();

    @DefaultMessage("Username")
    String usernameLabel();

    @DefaultMessage("User with access to Firewall")
    String usernameHelp();

    @DefaultMessage("Password")
    String passwordLabel();

    @DefaultMessage("Credentials for the Firewall user")
    String passwordHelp();

    @DefaultMessage("Request Timeout")
    String timeoutLabel();

    @DefaultMessage("Seconds to wait for activity before stopping and retrying the connection. Leave blank to use the" +
        " globally defined HTTP timeout")
    String timeoutHelp();

    @DefaultMessage("Properties")
    String propertiesLabel();

    @DefaultMessage("Additional properties to configure for Firewall")
    String propertiesHelp();
  }
}
