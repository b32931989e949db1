/*
 * Repeatable migration that schedules the blob-size copy task instead of copying sizes itself, so
 * the database work happens in that task. The step runs after the file, S3 and Azure blob store
 * metrics migration steps. Its checksum comes from the installed format names, so adding or
 * removing a format changes the value the migration framework compares.
 */
package com.telralix.nexus.repository.content.upgrade;

import com.telralix.nexus.repository.content.tasks.CopyBlobSizeTaskDescriptor;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.internal.metrics.AzureBlobStoreMetricsMigrationStep;
import org.sonatype.nexus.blobstore.internal.metrics.FileBlobStoreMetricsMigrationStep;
import org.sonatype.nexus.blobstore.internal.metrics.S3BlobStoreMetricsMigrationStep;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.UpgradeTaskScheduler;
import org.sonatype.nexus.upgrade.datastore.Dependencies;
import org.sonatype.nexus.upgrade.datastore.DependsOn;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
@Scope("prototype")
@Dependencies({
                  @DependsOn(FileBlobStoreMetricsMigrationStep.class),
                  @DependsOn(S3BlobStoreMetricsMigrationStep.class),
                  @DependsOn(AzureBlobStoreMetricsMigrationStep.class)
              })
public class CopyAssetBlobSizeMigrationStep
    extends ComponentSupport
    implements RepeatableDatabaseMigrationStep
{
  private final List<Format> formats;

  private final UpgradeTaskScheduler startupScheduler;

  private final TaskScheduler taskScheduler;

  @Inject
  public CopyAssetBlobSizeMigrationStep(
      final List<Format> formats,
      final TaskScheduler taskScheduler,
      final UpgradeTaskScheduler startupScheduler)
  {
    this.formats = formats;
    this.taskScheduler = taskScheduler;
    this.startupScheduler = startupScheduler;
  }

  // Sorting makes the hash ignore the injected list's order, so formats raw and npm hash the same
  // whichever comes first.
  @Override
  public Integer getChecksum() {
    // toArray passes the names as varargs, so each name goes into the hash separately.
    return Objects.hash(formats.stream().map(Format::getValue).sorted().toArray());
  }

  @Override
  public void migrate(final Connection connection) {
    log.info("Starting asset blob size migration");

    // The connection is not used here; the scheduled task does the copying.
    scheduleTask();
  }

  private void scheduleTask() {
    // Creates a new configuration for TYPE_ID and passes it to the upgrade task scheduler, not to
    // the regular task scheduler.
    startupScheduler.schedule(taskScheduler.createTaskConfigurationInstance(CopyBlobSizeTaskDescriptor.TYPE_ID));
  }
}
