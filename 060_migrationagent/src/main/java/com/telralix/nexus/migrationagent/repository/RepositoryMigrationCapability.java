/*
 * Capability that ties one repository's migration to its scheduled task and to a
 * RepositoryMigrator obtained from the manager. It is active only while the migration agent
 * capability is active, and it is passivated during updates. Activation reuses the migrator unless
 * the configured repository id has changed, then enables the task. Passivation cancels the
 * migrator and disables the task, and removal removes both the task and the migrator. Description
 * and status rendering both read the migrator field, which holds whatever the last activation left
 * in it.
 */
package com.telralix.nexus.migrationagent.repository;

import com.google.common.base.Preconditions;
import com.telralix.nexus.migrationagent.MigrationAgentCapabilityDescriptor;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.capability.support.CapabilitySupport;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

/**
 * Repository migration capability.
 */
@Named("migrationagent.repository")
public class RepositoryMigrationCapability
    extends CapabilitySupport<RepositoryMigrationCapabilityConfiguration>
    implements Taggable
{
  private final RepositoryMigrationManager migrationManager;

  private final MigrationTaskService taskService;

  /**
   * Created on the first activation and kept across passivate and activate cycles while the
   * repository id stays the same. It is cleared in onRemove.
   */
  private RepositoryMigrator migrator;

  /**
   * Repository id the current migrator was created for, compared on activation to detect a changed
   * configuration.
   */
  private String migratorRepositoryId;

  @Inject
  public RepositoryMigrationCapability(final MigrationTaskService taskService,
                                       final RepositoryMigrationManager migrationManager)
  {
    this.taskService = Preconditions.checkNotNull(taskService);
    this.migrationManager = Preconditions.checkNotNull(migrationManager);
  }

  @Override
  protected RepositoryMigrationCapabilityConfiguration createConfig(final Map<String, String> properties)
      throws Exception
  {
    return new RepositoryMigrationCapabilityConfiguration(properties);
  }

  @Override
  public Condition activationCondition() {
    // Both conditions must hold for the capability to activate.
    return conditions().logical().and(
        conditions().capabilities().capabilityOfTypeActive(MigrationAgentCapabilityDescriptor.TYPE),
        conditions().capabilities().passivateCapabilityDuringUpdate());
  }

  @Override
  protected String renderDescription() throws Exception {
    if (context().isActive()) {
      // Shows the status of the migrator set in onActivate.
      return messages.status(migrator.getStatus());
    }
    return messages.disabled();
  }

  @Override
  protected String renderStatus() throws Exception {
    // The template receives the migrator as it stands, which is null before the first activation
    // and after removal.
    return render("migrationagent.repository-status.vm", new TemplateParameters().set("migrator", migrator));
  }

  @Override
  public Set<Tag> getTags() {
    // Tags the capability with its configured repository id.
    return Tag.tags(Tag.repositoryTag(getConfig().getRepositoryId()));
  }

  @Override
  protected void onActivate(final RepositoryMigrationCapabilityConfiguration config) throws Exception {
    // Example: activated for "a", passivated, reconfigured to "b" and activated again, the
    // migrator for "a" is removed and a new one is made for "b"; reactivating with "a" unchanged
    // reuses the existing migrator.
    if (migrator == null || !config.getRepositoryId().equals(migratorRepositoryId)) {
      if (migrator != null) {
        migrationManager.removeMigrator(migratorRepositoryId);
      }
      migrator = migrationManager.createMigrator(config.getRepositoryId());
      migratorRepositoryId = config.getRepositoryId();
      log.debug("Upgrader: {}", migrator);
    }

    String repositoryId = getConfig().getRepositoryId();

    taskService.enableTask(repositoryId);
  }

  @Override
  protected void onPassivate(final RepositoryMigrationCapabilityConfiguration config) throws Exception {
    // Stops any running migration before the task is disabled; the migrator is kept for reuse on
    // the next activation.
    migrator.cancel();

    String repositoryId = getConfig().getRepositoryId();

    taskService.disableTask(repositoryId);
  }

  @Override
  protected void onRemove(final RepositoryMigrationCapabilityConfiguration config) throws Exception {
    // make sure task is not running anymore
    taskService.removeTask(getConfig().getRepositoryId());

    // make sure the migrator won't run again
    migrationManager.removeMigrator(config.getRepositoryId());
    // Clearing the field makes a later activation create a new migrator.
    migrator = null;
  }

  //
  // Messages
  //

  private static final Messages messages = I18N.create(Messages.class);

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Status: %s")
    String status(String migratorStatus);

    @DefaultMessage("Disabled")
    String disabled();
  }
}
