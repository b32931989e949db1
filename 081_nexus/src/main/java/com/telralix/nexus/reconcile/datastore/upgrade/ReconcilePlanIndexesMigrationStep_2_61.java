/*
 * Migration step for version 2.61 that, when the reconcile_plan table exists, adds an index on its
 * repository column and then makes that column nullable. Statements are issued only for PostgreSQL
 * and H2 connections.
 */
package com.telralix.nexus.reconcile.datastore.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class ReconcilePlanIndexesMigrationStep_2_61
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "reconcile_plan";

  @Override
  public Optional<String> version() {
    return Optional.of("2.61");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    if (tableExists(connection, TABLE_NAME)) {
      createIndexes(connection);
      // No check guards this call, so it repeats every time the step runs. Making an already
      // nullable column nullable leaves it unchanged.
      alterRepositoryColumn(connection);
    }
  }

  private void createIndexes(final Connection connection) throws SQLException {
    createIndexIfNotExists(connection, "idx_reconcile_plan_repository", TABLE_NAME, "repository");
  }

  private void alterRepositoryColumn(final Connection connection) throws SQLException {
    if (isPostgresql(connection)) {
      // The handler catches every error (WHEN others), so a failed ALTER is ignored and the
      // migration continues.
      String sql = """
          DO $$
          BEGIN
            BEGIN
              ALTER TABLE reconcile_plan ALTER COLUMN repository DROP NOT NULL;
            EXCEPTION
              WHEN others THEN NULL;
            END;
          END $$;
          """;
      runStatement(connection, sql);
    }
    else if (isH2(connection)) {
      // H2 syntax for removing the NOT NULL constraint. Unlike the PostgreSQL branch, an error
      // here propagates out of migrate.
      runStatement(connection, "ALTER TABLE reconcile_plan ALTER COLUMN repository SET NULL");
    }
  }

  private void createIndexIfNotExists(final Connection connection, final String indexName, final String tableName,
      final String columns) throws SQLException
  {
    if (indexExists(connection, tableName, indexName)) {
      return;
    }

    // PostgreSQL raises duplicate_table when the index name already exists, and the block swallows
    // it so the step does not fail.
    if (isPostgresql(connection)) {
      String sql = String.format("""
          DO $$
          BEGIN
            BEGIN
              CREATE INDEX %s ON %s (%s);
            EXCEPTION
              WHEN duplicate_table THEN NULL;
            END;
          END $$;
          """, indexName, tableName, columns);
      runStatement(connection, sql);
    }
    else if (isH2(connection)) {
      String sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)", indexName, tableName, columns);
      runStatement(connection, sql);
    }
  }
}
