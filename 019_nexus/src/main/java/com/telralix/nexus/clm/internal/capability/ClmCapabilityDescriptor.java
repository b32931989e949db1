/*
 * Describes the "clm" capability to the capability framework: its display name, the six form
 * fields the user fills in, the validators applied on create and on update, an about page and a
 * category tag. The field keys here ("url", "authenticationType", "username", "password",
 * "timeout", "properties") are the property names the validators and ClmAuthenticationValidator
 * read back. The authentication combobox is filled by ClmAuthenticationTypeSelectableEntryProvider
 * through its store name.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.formfields.ProviderCombobox;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.formfields.TextAreaFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named(ClmCapabilityDescriptor.TYPE_ID)
@Singleton
public class ClmCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  public static final String TYPE_ID = "clm";

  /**
   * Used as the key for the uniqueness, URL and timeout validators below.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("IQ: Server Connection")
    String name();

    @DefaultMessage("URL")
    String urlLabel();

    @DefaultMessage("The address of your IQ Server")
    String urlHelp();

    @DefaultMessage("Authentication Method")
    String authenticationTypeLabel();

    @DefaultMessage("Username")
    String usernameLabel();

    @DefaultMessage("User with access to the IQ Server. Leave blank when using PKI Authentication.")
    String usernameHelp();

    @DefaultMessage("Password")
    String passwordLabel();

    @DefaultMessage("Credentials for the IQ Server user. Leave blank when using PKI Authentication.")
    String passwordHelp();

    @DefaultMessage("Request Timeout")
    String timeoutLabel();

    @DefaultMessage("Number of seconds to wait for a successful IQ Server connection before retrying. Defaults to 15 minutes.")
    String timeoutHelp();

    @DefaultMessage("Properties")
    String propertiesLabel();

    @DefaultMessage("Additional IQ Server properties")
    String propertiesHelp();
  }

  private static final Messages messages = I18N.create(Messages.class);

  /**
   * Built once in the constructor and returned as the same list by formFields.
   */
  private final List<FormField> formFields;

  public ClmCapabilityDescriptor() {
    // Only url and authenticationType are marked required by the final argument; the credentials
    // stay optional here because whether they are needed depends on the chosen method, which
    // ClmAuthenticationValidator checks instead.
    formFields = Lists.newArrayList(
        new StringTextFormField(
            "url",
            messages.urlLabel(),
            messages.urlHelp(),
            true
        ),
        new ProviderCombobox(
            "authenticationType",
            messages.authenticationTypeLabel(),
            null,
            true)
            .named(ClmAuthenticationTypeSelectableEntryProvider.STORE_NAME),
        new StringTextFormField(
            "username",
            messages.usernameLabel(),
            messages.usernameHelp(),
            false
        ),
        new PasswordFormField(
            "password",
            messages.passwordLabel(),
            messages.passwordHelp(),
            false
        ),
        new NumberTextFormField(
            "timeout",
            messages.timeoutLabel(),
            messages.timeoutHelp(),
            false
        ),
        new TextAreaFormField(
            "properties",
            messages.propertiesLabel(),
            messages.propertiesHelp(),
            false
        )
    );
  }

  @Override
  public Validator validator() {
    // Used when creating a capability: all four checks must pass, and uniquePer allows at most one
    // capability of this type to exist.
    return validators().logical()
        .and(
            validators().capability().uniquePer(TYPE),
            validators().value().validUrl(TYPE, "url"),
            validators().value().isAPositiveInteger(TYPE, "timeout"),
            new ClmAuthenticationValidator()
        );
  }

  @Override
  public Validator validator(CapabilityIdentity id) {
    // Used when updating an existing capability: uniquePerExcluding leaves the one being edited
    // out of the count, so saving it again is not rejected as a duplicate of itself.
    return validators().logical()
        .and(
            validators().capability().uniquePerExcluding(id, TYPE),
            validators().value().validUrl(TYPE, "url"),
            validators().value().isAPositiveInteger(TYPE, "timeout"),
            new ClmAuthenticationValidator()
        );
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
    // Renders the clm-about.vm template as the capability's about text.
    return render("clm-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Groups this capability under the single "IQ" category.
    return Tag.tags(
        Tag.categoryTag("IQ")
    );
  }
}
