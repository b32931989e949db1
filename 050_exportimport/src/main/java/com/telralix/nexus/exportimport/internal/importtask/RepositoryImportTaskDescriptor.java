/*
 * Registers the repository import task type, binding its type id to RepositoryImportTask and
 * declaring the form fields a user fills in when scheduling it. The field ids declared here are
 * the keys under which the task finds its settings.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

/**
 * Describes {@link RepositoryImportTask}: a hosted repository, the directory to import from, how many files make
 * a batch, and whether files may be hard-linked into the blob store.
 */
@ConditionalOnEdition(pro = true)
@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class RepositoryImportTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Identifies this task type; the constructor binds it to RepositoryImportTask.
   */
  public static final String TYPE_ID = "repository.import";

  /**
   * Key of the hard-link checkbox setting in the task's configuration.
   */
  public static final String HARD_LINKS_FIELD_ID = "enableHardLinks";

  /**
   * The setting repository tasks read their repository's name from.
   */
  public static final String REPOSITORY_FIELD_ID = "repositoryName";

  public RepositoryImportTaskDescriptor() {
    // The repository combobox offers only hosted repositories and, like the source directory, is
    // required; the batch size is optional, starts at 1000 and accepts nothing below 1; the
    // hard-link checkbox is optional.
    super(TYPE_ID, RepositoryImportTask.class, RepositoryImportTask.TASK_DESCRIPTION, true, true,
        new RepositoryCombobox(
            REPOSITORY_FIELD_ID,
            "Repository",
            "Select the hosted repository to import the files into",
            true).includingAnyOfTypes(HostedType.NAME),
        new StringTextFormField(
            RepositoryImportTask.SOURCE_DIRECTORY_FIELD_ID,
            "Source directory",
            "The directory to import the files from",
            true),
        new NumberTextFormField(
            RepositoryImportTask.BATCH_SIZE,
            "Batch size",
            "How many imported files are processed together",
            false).withInitialValue(1000).withMinimumValue(1),
        new CheckboxFormField(
            HARD_LINKS_FIELD_ID,
            "Use hard links",
            "Link the files into the blob store instead of copying them (same file system only)",
            false));
  }
}
