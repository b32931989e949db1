/*
 * Describes the publish capability type to the capability framework: its type id, display name,
 * about page, the repository combobox and feed checkbox form fields, and validators that allow at
 * most one publish capability per repository. The form field keys are the configuration's property
 * names, so entered values land where PublishCapabilityConfiguration reads them.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * 'Smart Proxy: Publish' capability descriptor.
 */
@Named(PublishCapabilityDescriptor.TYPE_ID)
@Singleton
public class PublishCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "smartproxy.event.publish";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  @Inject
  public PublishCapabilityDescriptor() {
    // empty
  }

  //
  // Validators
  //

  @Override
  public Validator validator() {
    // On create, rejects a configuration whose repository value is already used by another
    // capability of this type.
    return validators().capability().uniquePer(TYPE, PublishCapabilityConfiguration.REPOSITORY_ID);
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // On update, the capability being edited is excluded, so saving it again with its own
    // repository passes.
    return validators().capability().uniquePerExcluding(id, TYPE, PublishCapabilityConfiguration.REPOSITORY_ID);
  }

  //
  // Messages
  //

  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Smart Proxy: Publish")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select a repository to publish events")
    String repositoryHelp();

    @DefaultMessage("Feed Enabled")
    String feedEnabledLabel();

    @DefaultMessage("Enable feed for repository events")
    String feedEnabledHelp();
  }

  public CapabilityType type() {
    return TYPE;
  }

  public String name() {
    return messages.name();
  }

  //
  // About
  //

  @Override
  protected String renderAbout() throws Exception {
    // The about text is rendered from this template resource.
    return render("smartproxy.event.publish-about.vm");
  }

  //
  // Form fields
  //

  private final FormField repository = new RepositoryCombobox(
      PublishCapabilityConfiguration.REPOSITORY_ID,
      messages.repositoryLabel(),
      messages.repositoryHelp(),
      true);

  /**
   * Its key equals FEED_ENABLED, so the checkbox value is parsed by the configuration's boolean
   * handling, defaulting to false when absent.
   */
  private final FormField feedEnabled = new CheckboxFormField(
      PublishCapabilityConfiguration.FEED_ENABLED,
      messages.feedEnabledLabel(),
      messages.feedEnabledHelp(),
      false);

  /**
   * Both fields are created once per descriptor and returned in a new list on each call.
   */
  public List<FormField> formFields() {
    return Arrays.asList(repository, feedEnabled);
  }

  //
  // Tags
  //

  public Set<Tag> getTags() {
    // Groups this descriptor under the "Smart Proxy" category tag.
    return Tag.tags(Tag.categoryTag("Smart Proxy"));
  }
}
