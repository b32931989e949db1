/*
 * Scheduled task that fills the repository metrics table by handing off to the store's initialize
 * step. RepositoryMetricsServiceImpl schedules it once, through the init descriptor's type id, a
 * few seconds after the service starts.
 */
package com.telralix.nexus.repository.content.store.metrics;

import jakarta.inject.Inject;

import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
@Scope("prototype")
public class RepositoryMetricsInitTask
        extends TaskSupport
{
    private final RepositoryMetricsStore repositoryMetricsStore;

    @Inject
    public RepositoryMetricsInitTask(final RepositoryMetricsStore repositoryMetricsStore)
    {
        this.repositoryMetricsStore = repositoryMetricsStore;
    }

    @Override
    public Void execute() {
        // Exceptions from the store are not caught here, so they leave execute unhandled.
        repositoryMetricsStore.initialize();
        return null;
    }

    @Override
    public String getMessage() {
        return "Process repository metrics initialize schedules";
    }
}
