/*
 * Hooks into the repeatable database migrations so that an upgrade schedules the HuggingFace
 * header-reconcile task rather than changing tables directly.
 */
package com.telralix.nexus.repository.huggingface.upgrade;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.sql.Connection;

import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Schedules a task that repairs HuggingFace headers on blobs that are missing them
 */
@Component
@Scope("prototype")
public class HuggingFaceHeadersReconcileMigrationStep
  implements RepeatableDatabaseMigrationStep
{
  private final UpgradeTaskScheduler scheduler;

  @Inject
  public HuggingFaceHeadersReconcileMigrationStep(final UpgradeTaskScheduler scheduler) {
    this.scheduler = Preconditions.checkNotNull(scheduler);
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // This type id must equal HuggingFaceHeadersReconcileTaskDescriptor.TYPE_ID, otherwise the
    // scheduler has no task type to build from this configuration.
    TaskConfiguration configuration = scheduler.createTaskConfigurationInstance("nexus.huggingface.headers.reconcile");
    // The "*" value targets every repository; the task's appliesTo then keeps only
    // huggingface-format ones.
    configuration.setString("repositoryName", "*");
    scheduler.schedule(configuration);
  }

  @Override
  public Integer getChecksum() {
    return 1;
  }
}
