/*
 * Database migration step that, when the legacy azure_deleted_blob table is present, schedules the
 * task that moves its rows into the common soft-deleted store instead of migrating them inline.
 * The scheduler builds a configuration for the task's type ID and queues it.
 */
package com.telralix.nexus.blobstore.azure.internal.upgrade;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.sql.Connection;

import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles staging of azure_deleted_blob data migration.
 */
@Component
@ConditionalOnEdition(
  pro = true,
  community = true
)
@Scope("prototype")
public class AzureSoftDeletedBlobsMigrationStep
    implements RepeatableDatabaseMigrationStep
{
  private final UpgradeTaskScheduler upgradeTaskScheduler;

  @Inject
  public AzureSoftDeletedBlobsMigrationStep(final UpgradeTaskScheduler upgradeTaskScheduler) {
    this.upgradeTaskScheduler = Preconditions.checkNotNull(upgradeTaskScheduler);
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // With no such table there is nothing to move, so no task is scheduled.
    if (tableExists(connection,"azure_deleted_blob")) {
      upgradeTaskScheduler.schedule(upgradeTaskScheduler.createTaskConfigurationInstance(MigrateAzureSoftDeletedTaskDescriptor.TYPE_ID));
    }
  }

  @Override
  public Integer getChecksum() {
    return 1;
  }
}
