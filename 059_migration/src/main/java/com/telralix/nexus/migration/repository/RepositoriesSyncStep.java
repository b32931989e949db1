/*
 * SYNC-phase step that applies the agent's changelog to the selected repositories. It opens one
 * changelog connection, reads pages after the id of the last change read, and hands each change to
 * the migrator that RepositoryPrepareStep registered for that repository. After an empty page it
 * sleeps two seconds and polls again. A pass that starts while the assistant is in PHASE_FINISH
 * drains what remains and then ends the step. Failures of single changes are counted and logged
 * without stopping the step.
 */
package com.telralix.nexus.migration.repository;

import java.util.List;
import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangelogConnection;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.migration.plan.StepContext;
import jakarta.inject.Inject;
import org.sonatype.goodies.common.Time;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Brings the changes the agent records of the selected repositories into this server, page by page, through each
 * repository's migrator; it keeps reading new changes until the FINISH phase is asked for, then takes the last ones
 * and ends.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(RepositoriesSyncStep.TYPE_NAME)
@Scope("prototype")
public class RepositoriesSyncStep
    extends RepositoryStepSupport
{
  public static final String TYPE_NAME = "migration.repositories-sync";

  private final MigrationService migrationService;

  private final RepositoryChangelogClient changelogClient;

  private final RepositoryMigrationManager repositoryMigrationManager;

  /**
   * Pause between polls once a pass has drained the changelog.
   */
  private final Time delay = Time.seconds(2);

  /**
   * Counters shown in the status; only the thread running doRun changes them, through process.
   */
  private long processed;

  private long failed;

  @Inject
  public RepositoriesSyncStep(final MigrationService migrationService,
                              final RepositoryChangelogClient changelogClient,
                              final RepositoryMigrationManager repositoryMigrationManager)
  {
    this.migrationService = checkNotNull(migrationService);
    this.changelogClient = checkNotNull(changelogClient);
    this.repositoryMigrationManager = checkNotNull(repositoryMigrationManager);
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void doConfigure(final Map<String, Object> config) {
    phase = "SYNC";
    // The config must hold a list under "selectedRepositories"; without it, the size call on the
    // next line throws.
    selectedRepositories = (List<String>) config.get("selectedRepositories");
    name = "Synchronize " + selectedRepositories.size() + " repositories";
  }

  @Override
  protected void doRun() throws Exception {
    MigrationAssistant assistant = migrationService.getAssistant();
    // Cursor holding the id of the last change read; it is null before the first page and is
    // passed to every read so that pages continue after it.
    String after = null;
    try (ChangelogConnection changelog = changelogClient.get(assistant)) {
      while (!isAborted()) {
        // read before the last pass, so the changes recorded up to the request to finish are all taken
        boolean finishing = "PHASE_FINISH".equals(assistant.getState());
        List<ChangeEntryXO> page;
        // Drains pages until one comes back empty, updating the status after each page, for
        // example "Synchronized 120 changes, 3 failed".
        while (!isAborted() && !(page = changelog.get(after, assistant.getFetchSize())).isEmpty()) {
          for (ChangeEntryXO entry : page) {
            process(entry);
            // The cursor also moves past changes that failed or were skipped, so none of them is
            // read again.
            after = entry.getId();
          }
          setStatus(String.format("Synchronized %d changes, %d failed", processed, failed));
        }
        // The flag was read before this drain, so a request to finish made during the pass gets
        // one more full pass after the sleep.
        if (finishing) {
          return;
        }
        delay.sleep();
      }
    }
  }

  private void process(final ChangeEntryXO entry) {
    RepositoryMigrator migrator = repositoryMigrationManager.findMigrator(entry.getRepositoryId());
    // Changes of repositories that have no migrator, or that are outside the selection, are
    // skipped and counted in neither counter.
    if (migrator == null || !selectedRepositories.contains(entry.getRepositoryId())) {
      log.debug("Not upgraded, skipping: {}", entry);
      return;
    }
    try {
      migrator.processChange(entry);
      processed++;
    }
    catch (Exception e) {
      failed++;
      log.warn("Failed to upgrade {} of repository {}", entry.getChange().getPath(), entry.getRepositoryId(), e);
      // Also written to this step's progress log through the thread's StepContext, so the failure
      // shows in the step's own messages.
      StepContext.getCurrent().log("Failed to upgrade %s of repository %s: %s", entry.getChange().getPath(),
          entry.getRepositoryId(), e.getMessage());
    }
  }
}
