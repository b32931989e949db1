/*
 * Exposes the migration wizard's Ext.Direct actions, each requiring the nexus:* permission, and
 * hands every one to the migration assistant, which is fetched from MigrationService on each call
 * rather than kept. connect, prepare, sync, finish, cancel and done forward to the assistant and
 * answer with a freshly read status. configure turns the user's choices into a Plan of steps made
 * by the StepManager and gives that plan to the assistant. The component keeps no state of its own
 * between calls.
 */
package com.telralix.nexus.migration.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.config.ConfigurationStep;
import com.telralix.nexus.migration.config.ingesters.ClmIngester;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.StepManager;
import com.telralix.nexus.migration.repository.ChangelogPurgeStep;
import com.telralix.nexus.migration.repository.IngestMethod;
import com.telralix.nexus.migration.repository.RepositoriesCloneHistoryStep;
import com.telralix.nexus.migration.repository.RepositoriesScanStep;
import com.telralix.nexus.migration.repository.RepositoriesSyncStep;
import com.telralix.nexus.migration.repository.RepositoryFinishStep;
import com.telralix.nexus.migration.repository.RepositoryPrepareStep;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link DirectComponentSupport} that drives the migration wizard: connect to the agent, configure the plan of
 * the chosen configuration and repositories, and run its phases.
 */
@Singleton
@DirectAction(action = "migration_Assistant")
@Lazy
@Component
@ConditionalOnEdition(pro = true, community = true)
public class AssistantComponent
    extends DirectComponentSupport
{
  /**
   * Fetch size passed to the assistant when the connect request leaves it null.
   */
  private static final int DEFAULT_FETCH_SIZE = 100;

  private final MigrationService migration;

  private final StepManager stepManager;

  @Inject
  public AssistantComponent(final MigrationService migration, final StepManager stepManager) {
    this.migration = checkNotNull(migration);
    this.stepManager = checkNotNull(stepManager);
  }

  private MigrationAssistant getAssistant() {
    return migration.getAssistant();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO connect(final ConnectXO connect) {
    log.debug("connect: {}", connect.url());
    // A null fetch size falls back to 100 and a null useTrustStore counts as false; URI.create
    // throws IllegalArgumentException for a malformed url before the assistant is called.
    getAssistant().connect(URI.create(connect.url()), connect.accessToken(),
        Objects.requireNonNullElse(connect.fetchSize(), DEFAULT_FETCH_SIZE),
        Boolean.TRUE.equals(connect.useTrustStore()));
    return status();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO status() {
    MigrationAssistant assistant = getAssistant();
    // The agent status is asked for only while connected, so a disconnected assistant reports null
    // for it.
    return new StatusXO(assistant.getState(), assistant.isConnected(), assistant.isConfigured(),
        assistant.isConnected() ? assistant.getAgentStatus() : null);
  }

  /**
   * Configures the plan: the chosen kinds of configuration, then each chosen repository is prepared (PREPARE),
   * scanned and synchronized (SYNC), and finished once the agent's changelog is purged (FINISH).
   */
  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public List<StepXO> configure(final ConfigureXO configure) {
    // Names of every chosen repository, handed to each repository step so that each step sees the
    // whole selection.
    List<String> selected = configure.repositories().stream().map(RepositoryChoiceXO::repository).toList();
    // IQ data is migrated only when the CLM configuration kind is among those chosen; this adds
    // the clone-history step and sets the flag on each finish step.
    boolean iq = configure.configuration().contains(ClmIngester.NAME);
    Plan plan = new Plan();
    for (String type : configure.configuration()) {
      plan.addStep(stepManager.createStep(ConfigurationStep.TYPE_NAME, Map.of("type", type)));
    }
    for (RepositoryChoiceXO choice : configure.repositories()) {
      // Map.of rejects null values, so each unset choice takes a default: data store nexus, blob
      // store default, ingest method DOWNLOAD, passed by its enum name.
      plan.addStep(stepManager.createStep(RepositoryPrepareStep.TYPE_NAME, Map.of("repository", choice.repository(),
          "selectedRepositories", selected,
          "dataStore", Objects.requireNonNullElse(choice.dataStore(), "nexus"),
          "blobStore", Objects.requireNonNullElse(choice.blobStore(), "default"),
          "ingestMethod", Objects.requireNonNullElse(choice.ingestMethod(), IngestMethod.DOWNLOAD).name())));
    }
    // With no repository chosen, the plan holds only configuration steps. Otherwise the scan, sync
    // and purge steps are added once for the whole selection, in that order, after all prepare
    // steps.
    if (!selected.isEmpty()) {
      Map<String, Object> repositories = Map.of("selectedRepositories", selected);
      plan.addStep(stepManager.createStep(RepositoriesScanStep.TYPE_NAME, repositories),
          stepManager.createStep(RepositoriesSyncStep.TYPE_NAME, repositories),
          stepManager.createStep(ChangelogPurgeStep.TYPE_NAME, Map.of()));
      if (iq) {
        plan.addStep(stepManager.createStep(RepositoriesCloneHistoryStep.TYPE_NAME, repositories));
      }
      // One finish step per repository, added last. For example, choosing a and b with IQ gives
      // prepare a, prepare b, scan, sync, purge, clone history, finish a, finish b after the
      // configuration steps.
      for (String repository : selected) {
        plan.addStep(stepManager.createStep(RepositoryFinishStep.TYPE_NAME,
            Map.of("repository", repository, "selectedRepositories", selected, "iqMigrationEnabled", iq)));
      }
    }
    getAssistant().configure(plan);
    // Phase steps are left out of the list returned to the wizard.
    return plan.getNonPhaseSteps().stream().map(StepXO::new).toList();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO prepare() {
    // Returns the status as read right after the assistant call returns.
    getAssistant().prepare();
    return status();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO sync() {
    getAssistant().sync();
    return status();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO finish() {
    getAssistant().finish();
    return status();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO cancel() {
    getAssistant().cancel();
    return status();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO done() {
    getAssistant().done();
    return status();
  }

  //
  // XO
  //

  public record ConnectXO(
      String url,
      String accessToken,
      Integer fetchSize,
      Boolean useTrustStore)
  {
    // empty
  }

  public record StatusXO(
      String state,
      boolean connected,
      boolean configured,
      String agentStatus)
  {
    // empty
  }

  /**
   * Null fields take the defaults applied in configure.
   */
  public record RepositoryChoiceXO(
      String repository,
      String dataStore,
      String blobStore,
      IngestMethod ingestMethod)
  {
    // empty
  }

  /**
   * configuration holds names of configuration kinds, one ConfigurationStep each; repositories
   * holds the per-repository choices.
   */
  public record ConfigureXO(
      List<String> configuration,
      List<RepositoryChoiceXO> repositories)
  {
    // empty
  }
}
