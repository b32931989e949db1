/*
 * Stand-in for the host's database upgrade: at start runs each repeatable migration step whose checksum differs
 * from the one recorded for it, then records it (table repeatable_migration). A failing step is logged and run
 * again at the next start.
 */
package org.sonatype.nexus.upgrade.datastore.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.UPGRADE;

@Component
@ManagedLifecycle(phase = UPGRADE)
public class RepeatableMigrations
    extends LifecycleSupport
{
  private final MyBatisDataStore dataStore;

  private final List<RepeatableDatabaseMigrationStep> steps;

  public RepeatableMigrations(final MyBatisDataStore dataStore, final List<RepeatableDatabaseMigrationStep> steps) {
    this.dataStore = dataStore;
    this.steps = steps;
  }

  @Override
  protected void doStart() throws Exception {
    try (Connection connection = dataStore.openConnection()) {
      try (PreparedStatement create = connection.prepareStatement("CREATE TABLE IF NOT EXISTS repeatable_migration"
          + " (step VARCHAR(400) PRIMARY KEY, checksum INT NOT NULL)")) {
        create.execute();
      }
      for (RepeatableDatabaseMigrationStep step : steps) {
        String name = ClassUtils.getUserClass(step).getName();
        if (step.getChecksum().equals(recorded(connection, name))) {
          continue;
        }
        try {
          step.migrate(connection);
          record(connection, name, step.getChecksum());
          log.info("Ran migration step {}", name);
        }
        catch (Exception e) {
          log.error("Migration step {} failed", name, e);
        }
      }
    }
  }

  private static Integer recorded(final Connection connection, final String name) throws Exception {
    try (PreparedStatement select = connection.prepareStatement("SELECT checksum FROM repeatable_migration WHERE step = ?")) {
      select.setString(1, name);
      try (ResultSet result = select.executeQuery()) {
        return result.next() ? result.getInt(1) : null;
      }
    }
  }

  private static void record(final Connection connection, final String name, final int checksum) throws Exception {
    try (PreparedStatement update = connection.prepareStatement(
        "UPDATE repeatable_migration SET checksum = ? WHERE step = ?")) {
      update.setInt(1, checksum);
      update.setString(2, name);
      if (update.executeUpdate() > 0) {
        return;
      }
    }
    try (PreparedStatement insert = connection.prepareStatement(
        "INSERT INTO repeatable_migration (step, checksum) VALUES (?, ?)")) {
      insert.setString(1, name);
      insert.setInt(2, checksum);
      insert.executeUpdate();
    }
  }
}
