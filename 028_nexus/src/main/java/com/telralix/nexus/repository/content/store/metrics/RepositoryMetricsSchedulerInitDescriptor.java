/*
 * Registers the task type that runs RepositoryMetricsInitTask with no form fields.
 * RepositoryMetricsServiceImpl schedules it by TYPE_ID as a one-off run at start-up. Whether the
 * type is exposed or visible comes from two properties that both default to false.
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
public class RepositoryMetricsSchedulerInitDescriptor
    extends TaskDescriptorSupport
{
  /**
   * RepositoryMetricsServiceImpl passes this id to the scheduler in doStart, so renaming it
   * changes which task type that call creates.
   */
  public static final String TYPE_ID = "repository.metrics.initialize.scheduler";

  public static final String NAME = "Repository Metrics initialize scheduler";

  /**
   * Without the property set to true, the task type stays unexposed; the same holds for visibility
   * below.
   */
  public static final String EXPOSED_FLAG_VALUE = "${nexus.repository.metrics.initialize.scheduler.expose:false}";

  public static final String VISIBLE_FLAG_VALUE = "${nexus.repository.metrics.initialize.scheduler.visible:false}";

  @Inject
  public RepositoryMetricsSchedulerInitDescriptor(
      @Value(EXPOSED_FLAG_VALUE)
      final boolean exposed,
      @Value(VISIBLE_FLAG_VALUE)
      final boolean visible)
  {
    super(TYPE_ID, RepositoryMetricsInitTask.class, NAME, exposed, visible, new FormField[0]);
  }
}
