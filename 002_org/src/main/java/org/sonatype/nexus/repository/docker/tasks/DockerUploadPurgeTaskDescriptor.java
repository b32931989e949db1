/*
 * Declares the incomplete-upload cleanup task and binds type id repository.docker.upload-purge to
 * DockerUploadPurgeTask with a single required age field. It has no repository picker because the
 * task scans all repositories.
 */
package org.sonatype.nexus.repository.docker.tasks;

import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
public class DockerUploadPurgeTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TASK_NAME = "Docker - Delete incomplete uploads";

  public static final String TYPE_ID = "repository.docker.upload-purge";

  public static final Number AGE_HOURS_INIT_VALUE = 24;

  public static final Number AGE_HOURS_MIN_VALUE = 0;

  public DockerUploadPurgeTaskDescriptor() {
    // The form uses the task's own AGE_FIELD_ID, so it writes the key the task reads. Its minimum
    // of 0 matches the task's non-negative check.
    super(
        TYPE_ID, DockerUploadPurgeTask.class, TASK_NAME,
        true, true,
        new NumberTextFormField(
            DockerUploadPurgeTask.AGE_FIELD_ID,
            "Age in hours",
            "Delete incomplete docker uploads that are older than the specified age in hours.",
            true
        ).withInitialValue(AGE_HOURS_INIT_VALUE).withMinimumValue(AGE_HOURS_MIN_VALUE)
    );
  }
}
