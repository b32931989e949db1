/*
 * Registers the tag cleanup task type with the scheduler: its type id, display name, the
 * TagCleanupTask class and five form fields. The field ids are the constants
 * TagCleanupTaskConfiguration reads, so the form and the task agree on keys only while both
 * classes use those constants. The labels and help texts here are what users see, and
 * TagCleanupTaskConfiguration quotes one of them in an error.
 */
package com.telralix.nexus.tags.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

/**
 * Descriptor for tag cleanup task.
 */
@ConditionalOnEdition(pro = true, cloud = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class TagCleanupTaskDescriptor
    extends TaskDescriptorSupport
{
  private static final String TASK_NAME = "Admin - Cleanup tags";

  /**
   * Package-visible so that TagCleanupTask.getMessage can return it as the task's status text.
   */
  static final String TASK_DESCRIPTION = "Cleanup tags based on specified criteria";

  /**
   * The public type id that this descriptor passes to its superclass to identify the task type.
   */
  public static final String TYPE_ID = "tags.cleanup";

  private static final String FIRST_CREATED_DAYS_OLD_FIELD_LABEL = "Tag creation age in days";

  private static final String FIRST_CREATED_DAYS_OLD_FIELD_HELP_TEXT = "Delete all tags that are older than the specified number of days";

  /**
   * Both age fields start at 0, which validate treats as unset because it counts only values of 1
   * or more. A task saved with the defaults and no regex therefore fails validation.
   */
  private static final Number CREATED_DAYS_OLD_INIT_VALUE = 0;

  private static final String LAST_UPDATED_DAYS_OLD_FIELD_LABEL = "Tag modified age in days";

  private static final String LAST_UPDATED_DAYS_OLD_FIELD_HELP_TEXT = "Delete all tags that have not been modified in the specified number of days";

  private static final Number UPDATED_DAYS_OLD_INIT_VALUE = 0;

  private static final String NAME_REGEX_FIELD_LABEL = "Tag name regex";

  private static final String NAME_REGEX_FIELD_HELP_TEXT = "Delete all tags where the name matches a regex";

  private static final String DELETE_ASSOCIATED_COMPONENTS_FIELD_LABEL = "Delete associated components";

  private static final String DELETE_ASSOCIATED_COMPONENTS_FIELD_HELP_TEXT = "Deletes all associated components along with the tag";

  /**
   * Package-visible because TagCleanupTaskConfiguration builds its restrict-delete error message
   * from this label.
   */
  static final String RESTRICT_COMPONENT_DELETE_FIELD_LABEL = "Restrict delete";

  private static final String RESTRICT_COMPONENT_DELETE_FIELD_HELP_TEXT = "Restricts the delete component option to the selected repository or format only";

  public TagCleanupTaskDescriptor() {
    // Field order here is the order the form lists them. The trailing false on each field marks it
    // as not required, so validate alone decides which combinations are accepted. The help text
    // says the restriction may be a repository or a format, and the choice is stored as the string
    // that getRestrictComponentDelete returns.
    super(TYPE_ID, TagCleanupTask.class, TASK_NAME, true, true,
        new NumberTextFormField(
            TagCleanupTaskConfiguration.FIRST_CREATED_DAYS_OLD_FIELD_ID,
            FIRST_CREATED_DAYS_OLD_FIELD_LABEL,
            FIRST_CREATED_DAYS_OLD_FIELD_HELP_TEXT,
            false).withInitialValue(CREATED_DAYS_OLD_INIT_VALUE),
        new NumberTextFormField(
            TagCleanupTaskConfiguration.LAST_UPDATED_DAYS_OLD_FIELD_ID,
            LAST_UPDATED_DAYS_OLD_FIELD_LABEL,
            LAST_UPDATED_DAYS_OLD_FIELD_HELP_TEXT,
            false).withInitialValue(UPDATED_DAYS_OLD_INIT_VALUE),
        new StringTextFormField(
            TagCleanupTaskConfiguration.NAME_REGEX_FIELD_ID,
            NAME_REGEX_FIELD_LABEL,
            NAME_REGEX_FIELD_HELP_TEXT,
            false),
        new CheckboxFormField(
            TagCleanupTaskConfiguration.DELETE_ASSOCIATED_COMPONENTS_FIELD_ID,
            DELETE_ASSOCIATED_COMPONENTS_FIELD_LABEL,
            DELETE_ASSOCIATED_COMPONENTS_FIELD_HELP_TEXT,
            false),
        new RepositoryCombobox(
            TagCleanupTaskConfiguration.RESTRICT_COMPONENT_DELETE_FIELD_ID,
            RESTRICT_COMPONENT_DELETE_FIELD_LABEL,
            RESTRICT_COMPONENT_DELETE_FIELD_HELP_TEXT,
            false).includeEntriesForAllFormats());
  }
}
