/*
 * Scheduled task body for the update type. Each run calls the metrics service's runUpdate, which
 * drains the queued repositories and may schedule the next run itself.
 */
package com.telralix.nexus.repository.content.store.metrics;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.rest.api.RepositoryMetricsService;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
@Scope("prototype")
public class RepositoryMetricsUpdateTask
    extends TaskSupport
{
  private final RepositoryMetricsService repositoryMetricsService;

  @Inject
  public RepositoryMetricsUpdateTask(final RepositoryMetricsService repositoryMetricsService,
                                     final RepositoryMetricsFeatureCheck featureCheck)
  {
    // The metrics logging flag is passed to the superclass; featureCheck is used only here and is
    // not kept.
    super(Preconditions.checkNotNull(featureCheck).isLoggingEnabled());
    this.repositoryMetricsService = Preconditions.checkNotNull(repositoryMetricsService);
  }

  @Override
  public Void execute() {
    // Prototype scope gives each run its own instance, and runUpdate catches store update errors
    // itself.
    repositoryMetricsService.runUpdate();
    return null;
  }

  @Override
  public String getMessage() {
    return "Process repository metrics schedules";
  }
}
