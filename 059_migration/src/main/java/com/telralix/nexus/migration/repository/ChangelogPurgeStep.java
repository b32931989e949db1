/*
 * Migration step, always placed in the FINISH phase, that opens a changelog connection to the
 * source through the migration assistant and asks it to purge its repository changelog. While it
 * runs, the injected HTTP request controller is switched to indefinite retry, and it is switched
 * back in a finally block whether the purge succeeds or fails. The static purged dependency lets
 * other steps, such as history cloning, wait for this step.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.http.RequestMonitorController;
import com.telralix.nexus.migration.plan.Step;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.sonatype.nexus.upgrade.plan.Dependency;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Purge changelog
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(ChangelogPurgeStep.TYPE_NAME)
@Scope("prototype")
public class ChangelogPurgeStep
    extends Step
{
  /**
   * Used both as the bean qualifier and as this step's type.
   */
  public static final String TYPE_NAME = "migration.purge-changelog";

  private final MigrationService migrationService;

  private final RepositoryChangelogClient repositoryChangelogClient;

  /**
   * Controller whose retry mode this step turns on only for the duration of the purge.
   */
  private final RequestMonitorController httpController;

  @Inject
  public ChangelogPurgeStep(final MigrationService migrationService,
                            final RepositoryChangelogClient repositoryChangelogClient,
                            final RequestMonitorController httpController)
  {
    this.migrationService = checkNotNull(migrationService);
    this.repositoryChangelogClient = checkNotNull(repositoryChangelogClient);
    this.httpController = checkNotNull(httpController);
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  protected void doConfigure(final Map<String,Object> config) {
    // The config map is ignored; phase and name are fixed for every instance.
    this.phase = "FINISH";
    this.name = "Purge changelog";
  }

  @Override
  protected void doRun() {
    // The assistant from the migration service is what the changelog client uses to open the
    // connection.
    MigrationAssistant assistant = migrationService.getAssistant();
    // Try-with-resources closes the connection after the purge or on error, before the finally
    // block resets retry.
    try (RepositoryChangelogClient.ChangelogConnection client = repositoryChangelogClient.get(assistant)) {

      // we need to wait around until it completely goes away,
      httpController.setIndefiniteRetry(true);

      // Runs with indefinite retry on, so the call keeps retrying instead of giving up after the
      // usual attempts.
      client.purge();
    }
    catch (IOException e) {
      // An IOException from opening, purging or closing is rethrown unchecked, so the step fails.
      throw new UncheckedIOException(e);
    }
    finally {
      // turn indefinite retry back off
      httpController.setIndefiniteRetry(false);
    }
  }

  /**
   * Package-private; satisfied by any ChangelogPurgeStep instance, whatever its phase.
   */
  static Dependency<Step> purged() {
    return new Dependency<Step>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        return other instanceof ChangelogPurgeStep;
      }

      @Override
      public String toString() {
        return "CHANGELOG-PURGED";
      }
    };
  }
}
