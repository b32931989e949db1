/*
 * Brings one migrated repository online at the end of the migration plan. Configuration reads the
 * repository name and options. Init fetches the repository's details from the remote agent and
 * declares the steps this one must wait for: the changelog purge, optional violation-history
 * cloning and the finish steps of related repositories. The run tells the agent to finish the
 * repository, drops its migrator and switches the local repository online. Subclasses then settle
 * the write policy and health check, followed by firewall activation and an optional search-index
 * rebuild. The static finished factory lets other steps depend on this one by repository name.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.client.RepositoryMigrationClient;
import com.telralix.nexus.migration.client.http.RequestMonitorController;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepContext;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.search.index.SearchIndexFacet;
import org.sonatype.nexus.upgrade.plan.Dependency;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Ends the migration process for a single repository.
 *
 */
public abstract class RepositoryFinishStep
    extends RepositoryStepSupport
{

  public static final String TYPE_NAME = "migration.repository-finish";

  protected MigrationService migrationService;

  protected RepositoryMigrationManager repositoryMigrationManager;

  protected RepositoryClient repositoryClient;

  protected RepositoryMigrationClient repositoryMigrationClient;

  /**
   * Set to retry indefinitely only for the length of the finish call in doRun.
   */
  protected RequestMonitorController httpController;

  protected RepositoryHealthCheckConfigurationService configService;

  protected HealthCheckTaskManager taskManager;

  protected FirewallMigrationFacade firewallMigrationFacade;

  /**
   * When true, init also makes this step wait for violation history to be cloned.
   */
  protected boolean iqMigrationEnabled;

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Inject
  public void injectDependencies(
      final MigrationService migrationService,
      final RepositoryMigrationManager repositoryMigrationManager,
      final RepositoryClient repositoryClient,
      final RepositoryMigrationClient repositoryMigrationClient,
      final RequestMonitorController httpController,
      final RepositoryHealthCheckConfigurationService configService,
      final HealthCheckTaskManager taskManager,
      final FirewallMigrationFacade firewallMigrationFacade)
  {
    this.migrationService = checkNotNull(migrationService);
    this.repositoryMigrationManager = checkNotNull(repositoryMigrationManager);
    this.repositoryClient = checkNotNull(repositoryClient);
    this.repositoryMigrationClient = checkNotNull(repositoryMigrationClient);
    this.httpController = checkNotNull(httpController);

    this.configService = checkNotNull(configService);
    this.taskManager = checkNotNull(taskManager);
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  protected void doConfigure(final Map<String,Object> config) {
    phase = "FINISH";
    repositoryName = (String) config.get("repository");
    selectedRepositories = (List<String>) config.get("selectedRepositories");
    // The value is unboxed, so the config must carry a non-null iqMigrationEnabled entry.
    iqMigrationEnabled = (Boolean) config.get("iqMigrationEnabled");

    name = "Finish upgrading repository: " + repositoryName;
  }

  @Override
  protected void doInit() {

    // fetch repository details from the remote agent
    repositoryDetail = repositoryClient.get(migrationService.getAssistant(), repositoryName);
    // Init fails when the agent returns no details for the repository.
    checkState(repositoryDetail != null, "Failed to fetch repository details from remote agent");

    dependencies.add(ChangelogPurgeStep.purged());

    if (iqMigrationEnabled) {
      dependencies.add(RepositoriesCloneHistoryStep.cloneViolationHistory());
    }

    // Passes finished as the way to turn a repository name into a dependency, so any dependencies
    // built from repository names point at other repositories' finish steps.
    adjustGroupMembersAndDependencies(RepositoryFinishStep::finished);
  }

  @Override
  protected void doRun() throws InterruptedException {
    // This check runs before any remote call, so an empty group is neither finished on the agent
    // nor brought online.
    if (isEmptyGroup()) {
      // an empty group repository is not created
      String msg = "Group repository would be empty and has not been created: " + repositoryName;
      log.info(msg);
      StepContext.getCurrent().log(msg);
      return;
    }
    MigrationAssistant assistant = migrationService.getAssistant();

    try {
      // Requests retry without limit while the finish call runs. The finally block restores normal
      // retrying even if finish throws.
      httpController.setIndefiniteRetry(true);
      repositoryMigrationClient.finish(assistant, repositoryName);
    }
    finally {
      httpController.setIndefiniteRetry(false);
    }

    // start up this repository
    repositoryMigrationManager.removeMigrator(repositoryName);
    // Expects the repository to exist locally, because the next line dereferences it.
    Repository repository = repositoryManager.get(repositoryName);

    // Changes a copy of the configuration, marks it online and passes it to update.
    Configuration config = repository.getConfiguration().copy();
    config.setOnline(true);
    try {
      repositoryManager.update(config);
      // The write policy is finalised only after the repository is back online.
      finalizeWritePolicy(repository);
    }
    catch (Exception e) {
      // A failure from update or from the write-policy hook comes out as an InterruptedException
      // that carries only the original message.
      throw new InterruptedException(e.getMessage());
    }

    maybeConfigureRepositoryHealthCheck(repository);
    firewallMigrationFacade.maybeActivateFirewallCapability(repository);

    // The index is rebuilt only when the migration service enables it, and only for repositories
    // that have a search index facet.
    if (migrationService.isBuildSearchEnabled()) {
      repository
          .optionalFacet(SearchIndexFacet.class)
          .ifPresent(SearchIndexFacet::rebuildIndex);
    }
  }

  @Override
  protected void doAbort() {
    // An abort drops the migrator, just as a successful run does.
    repositoryMigrationManager.removeMigrator(repositoryName);
  }

  protected abstract void finalizeWritePolicy(final Repository repository) throws Exception;

  /**
   * Subclass hook called after the repository is online; unlike finalizeWritePolicy, it is outside
   * the try block, so its exceptions are not wrapped.
   */
  protected abstract void maybeConfigureRepositoryHealthCheck(final Repository repository);

  /**
   * Builds a dependency satisfied by any RepositoryFinishStep with the same repository name,
   * compared with equals. Its text form reads REPOSITORY-FINISHED(name).
   */
  public static Dependency<Step> finished(final String repositoryName) {
    return new Dependency<>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        if (other instanceof RepositoryFinishStep
            && ((RepositoryFinishStep) other).repositoryName.equals(repositoryName))
        {
          return true;
        }
        return false;
      }

      @Override
      public String toString() {
        return "REPOSITORY-FINISHED(" + repositoryName + ")";
      }
    };
  }
}
