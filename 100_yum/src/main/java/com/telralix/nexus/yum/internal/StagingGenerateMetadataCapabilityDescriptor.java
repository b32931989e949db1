/*
 * Describes the generate-metadata staging capability to the capability framework: its type,
 * display name, about page, category tag, form fields and validators. The form offers a
 * staging-profile picker that hides build promotion profiles, plus an aliases text area. Both
 * fields are keyed by the configuration's constants, so entered values land in the map that
 * StagingGenerateMetadataCapabilityConfiguration reads. Labels and help come from an I18N bundle
 * whose defaults are the annotated strings.
 */
package com.telralix.nexus.yum.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.formfield.StagingProfileCombobox;
import com.telralix.nexus.staging.support.capability.StagingValidators;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.TextAreaFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link StagingGenerateMetadataCapability} descriptor.
 */
@Named(StagingGenerateMetadataCapabilityDescriptor.TYPE_ID)
@Singleton
public class StagingGenerateMetadataCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "yum.staging.generate";

  /**
   * Built from TYPE_ID, which also names this component, and used by both validators to scope
   * their checks to this capability type.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final StagingValidators stagingValidators;

  /**
   * Built once in the constructor; every formFields call returns this same list.
   */
  private final List<FormField> formFields;

  @Inject
  public StagingGenerateMetadataCapabilityDescriptor(final StagingValidators stagingValidators) {
    this.stagingValidators = Preconditions.checkNotNull(stagingValidators, "stagingValidators");
    // The profile picker excludes build promotion profiles, which is the opposite of the merge
    // descriptor's picker, so each profile kind feeds one capability. The profile field is created
    // with true as its last argument, while the aliases area gets false.
    this.formFields = Lists.<FormField>newArrayList(
        new StagingProfileCombobox(
            StagingGenerateMetadataCapabilityConfiguration.PROFILE_ID,
            messages.profileLabel(),
            messages.profileHelp(),
            true
        ).excludeBuildPromotionProfiles(),
        new TextAreaFormField(
            StagingGenerateMetadataCapabilityConfiguration.ALIASES,
            messages.aliasesLabel(),
            messages.aliasesHelp(),
            false
        )
    );
  }
  
  @Override
  public Validator validator() {
    // Used on creation, and both checks must pass. The chosen profile must exist, and no other
    // capability of this type may already name the same profile, so each profile has at most one.
    return validators().logical().and(
        stagingValidators.profileExists(
            TYPE,
            StagingGenerateMetadataCapabilityConfiguration.PROFILE_ID
        ),
        validators().capability().uniquePer(
            TYPE,
            StagingGenerateMetadataCapabilityConfiguration.PROFILE_ID
        )
    );
  }

  @Override
  public Validator validator(CapabilityIdentity id) {
    // Used when updating capability id. The checks are the same, but id itself is left out of the
    // uniqueness check, so saving it again with an unchanged profile does not clash with itself.
    return validators().logical().and(
        stagingValidators.profileExists(
            TYPE,
            StagingGenerateMetadataCapabilityConfiguration.PROFILE_ID
        ),
        validators().capability().uniquePerExcluding(
            id,
            TYPE,
            StagingGenerateMetadataCapabilityConfiguration.PROFILE_ID
        )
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
  protected String renderAbout()
      throws Exception
  {
    // The about text is rendered from the named template.
    return render("yum.staging.generate-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Lists the capability under the Staging category.
    return Tag.tags(Tag.categoryTag("Staging"));
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Yum: Staging Generate Metadata")
    String name();

    @DefaultMessage("Staging Profile")
    String profileLabel();

    @DefaultMessage("The staging profile to which the Yum: Generate Metadata will be automatically added")
    String profileHelp();

    @DefaultMessage("Aliases")
    String aliasesLabel();

    /**
     * Shown to users as the format, e.g. "stable=1.0,latest=2.1". This descriptor does not parse
     * the text; it reaches the generate capability's aliases property unchanged.
     */
    @DefaultMessage("Format: <alias>=<version>[,<alias>=<version>]")
    String aliasesHelp();
  }
}
