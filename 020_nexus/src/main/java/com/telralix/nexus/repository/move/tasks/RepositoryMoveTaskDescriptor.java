/*
 * Registers the repository move task type under TYPE_ID with a localized name and two required
 * form fields. The field ids are RepositoryMoveTask's configuration keys, so values entered in the
 * form reach execute through taskConfiguration. The repository field is a repository combobox, and
 * the blob store field lists blob stores from the coreui_Blobstore.read store, using each one's
 * name as the stored value.
 */
package com.telralix.nexus.repository.move.tasks;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.formfields.ComboboxFormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

/**
 * Descriptor of the task moving a repository to another blob store.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class RepositoryMoveTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "repository.move";

  private static final Messages messages = I18N.create(Messages.class);

  public RepositoryMoveTaskDescriptor() {
    super(TYPE_ID, RepositoryMoveTask.class, messages.name(), true, true,
        new RepositoryCombobox(RepositoryMoveTask.REPOSITORY_NAME, messages.repositoryLabel(),
            messages.repositoryHelpText(), true),
        new ComboboxFormField<String>(RepositoryMoveTask.TARGET_BLOB_STORE_NAME, messages.blobStoreLabel(),
            messages.blobStoreHelpText(), true).withStoreApi("coreui_Blobstore.read").withIdMapping("name"));
  }

  /**
   * Default English texts for the task name and the field labels and help texts; I18N.create
   * builds the bundle held in messages.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Admin - Change repository blob store")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select the repository to move")
    String repositoryHelpText();

    @DefaultMessage("Blob store")
    String blobStoreLabel();

    @DefaultMessage("Select the blob store to move the repository to")
    String blobStoreHelpText();
  }
}
