/*
 * Registers the task type that MigrateAzureSoftDeletedTask runs, under the ID the migration step
 * uses when scheduling it.
 */
package com.telralix.nexus.blobstore.azure.internal.upgrade;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@ConditionalOnEdition(
  pro = true,
  community = true
)
@Singleton
public class MigrateAzureSoftDeletedTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Shared with AzureSoftDeletedBlobsMigrationStep, which creates task configurations by this ID.
   */
  public static final String TYPE_ID = "azure.soft.deleted.blobstore.migration";

  @Inject
  public MigrateAzureSoftDeletedTaskDescriptor(
      @Value("${azure.soft.deleted.exposed:false}") final boolean exposed)
  {
    // The exposed flag, false unless azure.soft.deleted.exposed is set, fills two of the
    // constructor arguments.
    super(TYPE_ID,
        MigrateAzureSoftDeletedTask.class,
        "Migrate Azure soft-deleted blobs to common table",
        exposed,
        exposed,
        true);
  }
}
