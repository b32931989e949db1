/*
 * Describes the capability type that holds the user token settings: its type id, display name,
 * three form fields and how properties become a configuration. The constructor turns exposure off
 * and marks the type hidden. TYPE_ID also names the capability bean and TYPE is what the booter
 * adds, so both must stay the same text.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * The "usertoken" capability type, holding the user token settings; hidden from users, who change the settings
 * through the user token API.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true, cloud = true)
public class UserTokenCapabilityDescriptor
    extends CapabilityDescriptorSupport<UserTokenCapabilityConfiguration>
{
  public static final String TYPE_ID = "usertoken";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * Static, so it is ready before the instance field formFields below calls its label methods.
   */
  private static final Messages messages = I18N.create(Messages.class);

  /**
   * The field ids are the configuration's property keys, so form values land where the
   * configuration constructor reads them; the last argument makes each field optional, and only
   * protect content has help text.
   */
  private final List<FormField> formFields = List.of(
      new CheckboxFormField(UserTokenCapabilityConfiguration.PROTECT_CONTENT, messages.protectContentLabel(),
          messages.protectContentHelp(), false),
      new CheckboxFormField(UserTokenCapabilityConfiguration.EXPIRATION_ENABLED, messages.expirationEnabledLabel(),
          null, false),
      new NumberTextFormField(UserTokenCapabilityConfiguration.EXPIRATION_DAYS, messages.expirationDaysLabel(),
          null, false));

  /**
   * Runs before the framework reads the descriptor, so the type is never offered in the capability
   * lists.
   */
  public UserTokenCapabilityDescriptor() {
    setExposed(false);
    setHidden(true);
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
  protected UserTokenCapabilityConfiguration createConfig(final Map<String, String> properties) {
    // Built the same way as the capability's createConfig, so both parse properties with identical
    // defaults.
    return new UserTokenCapabilityConfiguration(properties);
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token")
    String name();

    @DefaultMessage("Protect Content")
    String protectContentLabel();

    @DefaultMessage("Require user tokens for repository authentication")
    String protectContentHelp();

    @DefaultMessage("Token Expiration")
    String expirationEnabledLabel();

    @DefaultMessage("Days until a token expires")
    String expirationDaysLabel();
  }
}
