/*
 * Registers the task type that runs RepositoryMetricsUpdateTask with no form fields.
 * RepositoryMetricsServiceImpl schedules it by TYPE_ID as a one-off run after the rate-limit pause
 * whenever repositories are queued for a metrics update.
 */
package com.telralix.nexus.repository.content.store.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@AvailabilityVersion(from = "1.0")
@Component
@Singleton
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
public class RepositoryMetricsSchedulerUpdateDescriptor
    extends TaskDescriptorSupport
{
  /**
   * scheduleUpdate also compares against this id, and a failure to schedule this type clears the
   * pending update job.
   */
  public static final String TYPE_ID = "repository.metrics.update.scheduler";

  public static final String NAME = "Repository Metrics update scheduler";

  /**
   * These placeholders leave the task neither exposed nor visible unless the property is set to
   * true.
   */
  public static final String EXPOSED_FLAG_VALUE = "${nexus.repository.metrics.update.scheduler.expose:false}";

  public static final String VISIBLE_FLAG_VALUE = "${nexus.repository.metrics.update.scheduler.visible:false}";

  @Inject
  public RepositoryMetricsSchedulerUpdateDescriptor(
      @Value(EXPOSED_FLAG_VALUE)
      final boolean exposed,
      @Value(VISIBLE_FLAG_VALUE)
      final boolean visible)
  {
    super(TYPE_ID, RepositoryMetricsUpdateTask.class, NAME, exposed, visible, new FormField[0]);
  }
}
