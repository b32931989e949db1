/*
 * Describes the usertoken capability type to the capability framework. It supplies the type id, a
 * display name, and one checkbox form field for protectContent that defaults to false. It also
 * supplies an about page rendered from a Velocity template, and a validator. Labels and help text
 * come from an I18N message bundle.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.capability.CapabilityDescriptorSupport;

import java.util.Arrays;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityConfiguration.DEFAULT_PROTECT_CONTENT;
import static com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityConfiguration.PROTECT_CONTENT;

/**
 * {@link UserTokenCapability} descriptor.
 *
 */
@Named("usertoken")
@Singleton
public class UserTokenCapabilityDescriptor
    extends CapabilityDescriptorSupport
{
  @NonNls
  public static final String TYPE_ID = "usertoken";

  /**
   * Shared with the booter, which creates a capability of this type when none exists.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final FormField protectContent;

  public UserTokenCapabilityDescriptor() {
    // capability is always exposed, always hidden
    setExposed(true);
    setHidden(true);

    // The field key equals the configuration property name, so the checkbox value ends up in the
    // map that UserTokenCapabilityConfiguration reads.
    this.protectContent = new CheckboxFormField(
        PROTECT_CONTENT,
        messages.protectContentLabel(),
        messages.protectContentHelp(),
        DEFAULT_PROTECT_CONTENT
    );
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  public String name() {
    return messages.name();
  }

  public List<FormField> formFields() {
    // Arrays.asList returns a fixed-size list, so callers cannot add fields to it.
    return Arrays.asList(protectContent);
  }

  @Override
  public Validator validator() {
    // Rejects a second capability of type usertoken, which fits the booter creating one only when
    // none is found.
    return validators().capability().uniquePer(TYPE);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("usertoken-about.vm");
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token")
    String name();

    @DefaultMessage("Protect Content")
    String protectContentLabel();

    @DefaultMessage("Select this option to require that user tokens are used for repository authentication. This does not affect UI access.")
    String protectContentHelp();
  }
}
