/*
 * Stand-in for the host's upgrade manager: at start runs the deployment validators (a refusal stops the start),
 * then applies the pending versioned migration steps (the tables of the formats and of the plugins' stores are made
 * by then), unless zero downtime upgrades leave that to the clustered upgrade service. It tells which migration
 * steps were applied: those recorded in migration_history and in the table of the repeatable steps that ran
 * (upgrade.datastore.internal.RepeatableMigrations).
 */
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.UPGRADE;

@Component
@ManagedLifecycle(phase = UPGRADE)
public class UpgradeManager
    extends LifecycleSupport
{
  private final MyBatisDataStore dataStore;

  private final ObjectProvider<DeploymentValidator> validators;

  public UpgradeManager(final MyBatisDataStore dataStore, final ObjectProvider<DeploymentValidator> validators) {
    this.dataStore = dataStore;
    this.validators = validators;
  }

  private boolean zeroDowntimeUpgrades;

  @org.springframework.beans.factory.annotation.Value("${nexus.zero.downtime.enabled:false}")
  public void setZeroDowntimeUpgrades(final boolean zeroDowntimeUpgrades) {
    this.zeroDowntimeUpgrades = zeroDowntimeUpgrades;
  }

  @Override
  protected void doStart() throws Exception {
    validators.orderedStream().forEach(DeploymentValidator::validate);
    if (!zeroDowntimeUpgrades) {
      migrate();
    }
  }

  public boolean isMigrationApplied(final Class<? extends DatabaseMigrationStep> step) {
    try (Connection connection = dataStore.openConnection()) {
      for (String table : new String[]{"migration_history", "repeatable_migration"}) {
        try (PreparedStatement select = connection.prepareStatement(
            "SELECT 1 FROM information_schema.tables WHERE UPPER(table_name) = ?")) {
          select.setString(1, table.toUpperCase());
          try (ResultSet exists = select.executeQuery()) {
            if (!exists.next()) {
              continue;
            }
          }
        }
        try (PreparedStatement recorded = connection.prepareStatement(
            "SELECT 1 FROM " + table + " WHERE step = ?")) {
          recorded.setString(1, step.getName());
          try (ResultSet result = recorded.executeQuery()) {
            if (result.next()) {
              return true;
            }
          }
        }
      }
      return false;
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  //
  // versioned steps: applied in version order by migrate(), each recorded in the table migration_history
  //

  private ObjectProvider<DatabaseMigrationStep> steps;

  private org.sonatype.nexus.common.event.EventManager eventManager;

  @org.springframework.beans.factory.annotation.Autowired
  public void setMigrationDependencies(
      final ObjectProvider<DatabaseMigrationStep> steps,
      final org.sonatype.nexus.common.event.EventManager eventManager)
  {
    this.steps = steps;
    this.eventManager = eventManager;
  }

  private java.util.List<DatabaseMigrationStep> versionedSteps() {
    return steps.stream().filter(step -> step.version().isPresent())
        .sorted(java.util.Comparator.comparing(step -> version(step)))
        .toList();
  }

  private static org.flywaydb.core.api.MigrationVersion version(final DatabaseMigrationStep step) {
    return org.flywaydb.core.api.MigrationVersion.fromVersion(step.version().get());
  }

  /**
   * The version of the last step applied, empty when none was.
   */
  public java.util.Optional<org.flywaydb.core.api.MigrationVersion> getCurrentVersion() {
    try (Connection connection = historyConnection();
         PreparedStatement select = connection.prepareStatement("SELECT version FROM migration_history");
         ResultSet rows = select.executeQuery()) {
      org.flywaydb.core.api.MigrationVersion current = null;
      while (rows.next()) {
        org.flywaydb.core.api.MigrationVersion version = org.flywaydb.core.api.MigrationVersion.fromVersion(rows.getString(1));
        if (current == null || version.isNewerThan(current.getVersion())) {
          current = version;
        }
      }
      return java.util.Optional.ofNullable(current);
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The version of the newest step the server has.
   */
  public java.util.Optional<org.flywaydb.core.api.MigrationVersion> getMaxMigrationVersion() {
    java.util.List<DatabaseMigrationStep> all = versionedSteps();
    return all.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(version(all.get(all.size() - 1)));
  }

  public boolean requiresMigration() {
    return !pendingSteps().isEmpty();
  }

  /**
   * Refuses a data store older than the baseline version.
   */
  public void checkBaseline(final String baseline) {
    getCurrentVersion().filter(current -> !current.isAtLeast(baseline)).ifPresent(current -> {
      throw new IllegalStateException("Data store version " + current + " is older than " + baseline);
    });
  }

  /**
   * Applies the steps newer than the current version, in order.
   */
  public java.util.List<String> migrate() throws Exception {
    java.util.List<String> applied = new java.util.ArrayList<>();
    for (DatabaseMigrationStep step : pendingSteps()) {
      try (Connection connection = historyConnection()) {
        step.migrate(connection);
        try (PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO migration_history (version, step, applied) VALUES (?, ?, CURRENT_TIMESTAMP)")) {
          insert.setString(1, step.version().get());
          insert.setString(2, step.getClass().getName());
          insert.executeUpdate();
        }
      }
      applied.add(step.version().get());
      log.info("Applied data store migration {} ({})", step.version().get(), step.getClass().getSimpleName());
    }
    return applied;
  }

  /**
   * Applies the pending steps for a user's upgrade of the nodes, telling the outcome by an upgrade event.
   */
  public void migrate(final String user, final java.util.List<String> nodeIds) throws Exception {
    try {
      java.util.List<String> applied = migrate();
      eventManager.post(new org.sonatype.nexus.common.upgrade.events.UpgradeCompletedEvent(user,
          getCurrentVersion().map(org.flywaydb.core.api.MigrationVersion::getVersion).orElse(null), applied));
    }
    catch (Exception e) {
      eventManager.post(new org.sonatype.nexus.common.upgrade.events.UpgradeFailedEvent(user,
          getCurrentVersion().map(org.flywaydb.core.api.MigrationVersion::getVersion).orElse(null), nodeIds,
          e.getMessage()));
      throw e;
    }
  }

  private java.util.List<DatabaseMigrationStep> pendingSteps() {
    java.util.Optional<org.flywaydb.core.api.MigrationVersion> current = getCurrentVersion();
    return versionedSteps().stream()
        .filter(step -> current.isEmpty() || version(step).isNewerThan(current.get().getVersion())).toList();
  }

  private Connection historyConnection() throws SQLException {
    Connection connection = dataStore.openConnection();
    try (var statement = connection.createStatement()) {
      statement.execute("CREATE TABLE IF NOT EXISTS migration_history (version VARCHAR(50) NOT NULL PRIMARY KEY,"
          + " step VARCHAR(500) NOT NULL, applied TIMESTAMP WITH TIME ZONE NOT NULL)");
    }
    return connection;
  }
}
