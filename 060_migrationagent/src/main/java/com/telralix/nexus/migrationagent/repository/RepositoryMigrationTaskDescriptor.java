/*
 * Describes the repository migration task type for the scheduler. It gives the type the ID
 * "RepositoryMigrationTask", supplies a localized display name and returns false from isExposed.
 */
package com.telralix.nexus.migrationagent.repository;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named(RepositoryMigrationTaskDescriptor.ID)
@Singleton
public class RepositoryMigrationTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{
  /**
   * RepositoryMigrationTask.allowConcurrentExecution also uses this value as the key when it looks
   * up active tasks of this type.
   */
  public static final String ID = "RepositoryMigrationTask";

  private static final Messages messages = I18N.create(Messages.class);

  @Override
  public boolean isExposed() {
    return false;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return messages.name();
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Upgrade Repository")
    String name();
  }
}
