/*
 * Stand-in for the host's upgrade manager: at start runs the deployment validators (a refusal stops the start).
 * It tells which migration steps were applied: those recorded in the table of the repeatable steps that ran
 * (upgrade.datastore.internal.RepeatableMigrations); the stand-in applies no versioned step, each DAO making its
 * own schema.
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

  @Override
  protected void doStart() {
    validators.orderedStream().forEach(DeploymentValidator::validate);
  }

  public boolean isMigrationApplied(final Class<? extends DatabaseMigrationStep> step) {
    try (Connection connection = dataStore.openConnection();
         PreparedStatement select = connection.prepareStatement(
             "SELECT 1 FROM information_schema.tables WHERE UPPER(table_name) = 'REPEATABLE_MIGRATION'")) {
      try (ResultSet table = select.executeQuery()) {
        if (!table.next()) {
          return false;
        }
      }
      try (PreparedStatement recorded = connection.prepareStatement(
          "SELECT 1 FROM repeatable_migration WHERE step = ?")) {
        recorded.setString(1, step.getName());
        try (ResultSet result = recorded.executeQuery()) {
          return result.next();
        }
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
