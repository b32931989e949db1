/*
 * Describes the branding capability type: its type ID, display name, a one-field form for the
 * image path with labels from the message bundle, the about page template and validators allowing
 * at most one branding capability.
 */
package com.telralix.nexus.branding.internal.capability;

import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Branding capability descriptor.
 */
@Named(BrandingCapabilityDescriptor.TYPE_ID)
@Singleton
public class BrandingCapabilityDescriptor
    extends CapabilityDescriptorSupport
{
  /**
   * Relative to the working directory; shared by the form's initial value and
   * BrandingCapabilityBooter's startup check, so both agree on the default image location.
   */
  public static final String DEFAULT_BRANDING_IMAGE_LOCATION = "conf/branding.png";

  public static final String TYPE_ID = "branding";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private final static Messages messages = I18N.create(Messages.class);

  private final List<FormField> formFields;

  @Inject
  public BrandingCapabilityDescriptor() {
    // Built once and returned as the same list by formFields(); the field key equals the
    // configuration's BRANDING_IMAGE_PATH so the entered value reaches
    // BrandingCapabilityConfiguration.
    this.formFields = Lists.<FormField>newArrayList(
        new StringTextFormField(BrandingCapabilityConfiguration.BRANDING_IMAGE_PATH,
            messages.brandingImagePathLabel(), messages.brandingImagePathHelp(), true
        ).withInitialValue(DEFAULT_BRANDING_IMAGE_LOCATION)
    );
  }

  public CapabilityType type() {
    return TYPE;
  }

  public String name() {
    return messages.name();
  }

  public List<FormField> formFields() {
    return formFields;
  }

  public Validator validator() {
    return validators().capability().uniquePer(TYPE);
  }

  /**
   * Used when an existing capability is updated: excluding its own id keeps it from clashing with
   * itself under the one-per-type rule.
   */
  public Validator validator(final CapabilityIdentity id) {
    return validators().capability().uniquePerExcluding(id, TYPE);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("branding-about.vm");
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Branding")
    String name();

    @DefaultMessage("Branding Image Path")
    String brandingImagePathLabel();

    @DefaultMessage("Path to branding image. Path can be absolute or relative to nexus work directory.")
    String brandingImagePathHelp();
  }
}
