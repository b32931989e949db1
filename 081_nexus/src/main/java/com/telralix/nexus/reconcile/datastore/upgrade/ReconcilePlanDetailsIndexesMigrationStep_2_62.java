/*
 * Migration step for version 2.62 that adds indexes on the state and blob_id columns when the
 * reconcile_plan_details table exists, skipping any index already present. Statements are issued
 * only for PostgreSQL and H2 connections, so on any other database the step changes nothing.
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
public class ReconcilePlanDetailsIndexesMigrationStep_2_62
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "reconcile_plan_details";

  @Override
  public Optional<String> version() {
    return Optional.of("2.62");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Without this table check, CREATE INDEX would fail on a database that lacks the table.
    if (tableExists(connection, TABLE_NAME)) {
      createIndexes(connection);
    }
  }

  private void createIndexes(final Connection connection) throws SQLException {
    createIndexIfNotExists(connection, "idx_reconcile_plan_details_state", TABLE_NAME, "state");
    createIndexIfNotExists(connection, "idx_reconcile_plan_details_blob_id", TABLE_NAME, "blob_id");
  }

  private void createIndexIfNotExists(final Connection connection, final String indexName, final String tableName,
      final String columns) throws SQLException
  {
    if (indexExists(connection, tableName, indexName)) {
      return;
    }

    // The DO block traps duplicate_table, which PostgreSQL raises when the index name is already
    // taken. This covers an index that appears after the indexExists check, so the migration does
    // not fail.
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
