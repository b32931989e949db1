/*
 * Drives health check tasks through the application lifecycle. On start it brings up the task
 * manager and removes duplicate tasks. It then schedules or stops a task for each supported
 * repository, according to that repository's enabled flag. On stop it shuts the task manager down.
 * It also handles HTTP client configuration changes by having hdsService reset its HTTP client,
 * and it starts in the TASKS lifecycle phase.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.httpclient.config.HttpClientConfigurationChangedEvent;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

@Component
@Qualifier("HealthCheckEventInspector")
@ManagedLifecycle(phase = TASKS)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckActivation extends StateGuardLifecycleSupport {
  private final RepositoryManager repositoryManager;

  private final RepositoryHealthCheckConfigurationService config;

  private final HealthCheckTaskManager taskManager;

  private final HdsService hdsService;

  @Autowired
  public HealthCheckActivation(
      final RepositoryManager repositoryManager,
      final RepositoryHealthCheckConfigurationService config,
      final HealthCheckTaskManager taskManager,
      final HdsService hdsService)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.config = checkNotNull(config);
    this.taskManager = checkNotNull(taskManager);
    this.hdsService = checkNotNull(hdsService);
  }

  @Override
  protected void doStart() throws Exception {
    // The task manager is started before the duplicate removal and the per-repository calls below,
    // all of which go through it.
    taskManager.start();
    // Duplicates are removed before the loop, so each repository's task is scheduled or stopped
    // only after that cleanup.
    taskManager.removeDuplicates();
    for (Repository repo : repositoryManager.browse()) {
      // Repositories the task manager does not support are skipped entirely, neither scheduled nor
      // stopped.
      if (taskManager.isSupported(repo)) {
        if (config.isEnabled(repo.getName())) {
          taskManager.scheduleTask(repo.getName());
        }
        else {
          taskManager.stopTask(repo.getName());
        }
      }
    }
  }

  @Override
  protected void doStop() throws Exception {
    taskManager.stop();
  }

  @Subscribe
  public void on(HttpClientConfigurationChangedEvent evt) {
    // Handles every HttpClientConfigurationChangedEvent, whatever it contains, by resetting the
    // service's HTTP client.
    hdsService.resetHttpClient();
  }

}
