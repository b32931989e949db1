/*
 * Registers the member removal task type and its two required combobox fields, one for the group
 * and one for the member. The task is shown and exposed only while blob store groups are enabled,
 * and new configurations use the typed configuration class.
 */
package com.telralix.nexus.self.hosted.blobstore.group.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.blobstore.group.BlobStoreGroupService;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.ComboboxFormField;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The descriptor defining the use of a {@link BlobStoreGroupMemberRemovalTask} in the admin area of nexus
 */
@ConditionalOnEdition(pro = true, cloud = true)
@AvailabilityVersion(from="1.0")
@Component
@Singleton
public class BlobStoreGroupMemberRemovalTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * These key values must match the strings that BlobStoreGroupMemberRemovalTaskConfiguration and
   * the task's cancel method read.
   */
  public static final String FROM_GROUP = "fromGroup";

  public static final String MEMBER_TO_REMOVE = "memberToRemove";

  public static final String TYPE_ID = "blobstore.group.memberRemoval";

  @SuppressWarnings("unused")
  private interface Messages
    extends MessageBundle
  {
    @DefaultMessage("Admin - Remove a member from a blob store group")
    String name();

    @DefaultMessage("Group")
    String groupLabel();

    @DefaultMessage("Select the blob store group")
    String groupHelpText();

    @DefaultMessage("Blob store")
    String memberLabel();

    @DefaultMessage("Select the group member to remove")
    String memberHelpText();
  }

  private static final Messages messages = I18N.create(Messages.class);

  private final BlobStoreGroupService blobStoreGroupService;
  
  @Inject
  public BlobStoreGroupMemberRemovalTaskDescriptor(@Lazy final BlobStoreGroupService blobStoreGroupService) {
    // Only the group field is given a store API for its options. Both fields map each option's
    // "name" as its id, which is the blob store name the task later looks up.
    super(TYPE_ID, BlobStoreGroupMemberRemovalTask.class, messages.name(),
        true, true, true,
        new ComboboxFormField(FROM_GROUP, messages.groupLabel(), messages.groupHelpText(), true)
            .withStoreApi("coreui_Blobstore.readGroups")
            .withIdMapping("name"),
        new ComboboxFormField(MEMBER_TO_REMOVE, messages.memberLabel(), messages.memberHelpText(), true)
            .withIdMapping("name"));
    this.blobStoreGroupService = checkNotNull(blobStoreGroupService);
  }

  @Override
  public boolean isVisible() {
    // Both conditions must hold: when groups are disabled the task is hidden even if the base
    // descriptor would show it.
    if (blobStoreGroupService.isEnabled() && super.isVisible()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isExposed() {
    // Uses the same rule as isVisible, applied to exposure.
    if (blobStoreGroupService.isEnabled() && super.isExposed()) {
      return true;
    }
    return false;
  }

  @Override
  public TaskConfiguration createTaskConfiguration() {
    // Returns the typed subclass so callers get the withFromGroup and withMemberToRemove setters.
    return new BlobStoreGroupMemberRemovalTaskConfiguration();
  }
  
}
