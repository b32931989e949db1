/*
 * Describes the merge-metadata staging capability to the capability framework: its type, display
 * name, about page, Staging tag, a single form field and validators. That field is a picker
 * restricted to build promotion profiles. It is keyed by the configuration's PROFILE_ID, so the
 * chosen id arrives in the map StagingMergeMetadataCapabilityConfiguration reads.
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
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link StagingMergeMetadataCapability} descriptor.
 */
@Named(StagingMergeMetadataCapabilityDescriptor.TYPE_ID)
@Singleton
public class StagingMergeMetadataCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "yum.staging.merge";

  /**
   * Built from TYPE_ID, which also names this component; both validators use it to limit their
   * checks to merge capabilities.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final StagingValidators stagingValidators;

  /**
   * Created once in the constructor and handed out unchanged by formFields.
   */
  private final List<FormField> formFields;

  @Inject
  public StagingMergeMetadataCapabilityDescriptor(final StagingValidators stagingValidators) {
    this.stagingValidators = Preconditions.checkNotNull(stagingValidators, "stagingValidators");
    // onlyBuildPromotionProfiles narrows the picker to the profile kind that the generate
    // descriptor excludes.
    this.formFields = Lists.<FormField>newArrayList(
        new StagingProfileCombobox(
            StagingMergeMetadataCapabilityConfiguration.PROFILE_ID,
            messages.profileLabel(),
            messages.profileHelp(),
            true
        ).onlyBuildPromotionProfiles()
    );
  }
  
  @Override
  public Validator validator() {
    // Used on creation, and both checks must pass. The profile must exist, and no other merge
    // capability may already name it, so each build promotion profile has at most one.
    return validators().logical().and(
        stagingValidators.profileExists(
            TYPE,
            StagingMergeMetadataCapabilityConfiguration.PROFILE_ID
        ),
        validators().capability().uniquePer(
            TYPE,
            StagingMergeMetadataCapabilityConfiguration.PROFILE_ID
        )
    );
  }

  @Override
  public Validator validator(CapabilityIdentity id) {
    // Used when updating capability id. The same two checks apply, but id is skipped in the
    // uniqueness test so it does not conflict with its own stored profile.
    return validators().logical().and(
        stagingValidators.profileExists(
            TYPE,
            StagingMergeMetadataCapabilityConfiguration.PROFILE_ID
        ),
        validators().capability().uniquePerExcluding(
            id,
            TYPE,
            StagingMergeMetadataCapabilityConfiguration.PROFILE_ID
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
    // The about text is rendered from this template.
    return render("yum.staging.merge-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Lists the capability under the Staging category, the same as the generate descriptor.
    return Tag.tags(Tag.categoryTag("Staging"));
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Yum: Staging Merge Metadata")
    String name();

    @DefaultMessage("Build Promotion Profile")
    String profileLabel();

    /**
     * Help text shown beside the picker in the capability form.
     */
    @DefaultMessage("The build promotion profile to which the Yum: Merge Metadata will be automatically added")
    String profileHelp();
  }
}
