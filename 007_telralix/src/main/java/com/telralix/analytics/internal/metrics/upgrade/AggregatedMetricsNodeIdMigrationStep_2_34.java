/*
 * Database migration for schema version 2.34 that adds a nullable VARCHAR node_id column to
 * aggregated_metrics. Nothing happens when the table is absent or already has the column.
 * Otherwise the ALTER statement is chosen by database type, and a database that is neither
 * PostgreSQL nor H2 is left unchanged.
 */
package com.telralix.analytics.internal.metrics.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Adds the {@code node_id} column to {@code aggregated_metrics}.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class AggregatedMetricsNodeIdMigrationStep_2_34
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "aggregated_metrics";

  private static final String COLUMN_NAME = "node_id";

  @Override
  public Optional<String> version()
  {
    return Optional.of("2.34");
  }

  @Override
  public void migrate(final Connection connection) throws Exception
  {
    if (tableExists(connection, TABLE_NAME)) {
      addColumnIfNotExists(connection);
    }
  }

  private void addColumnIfNotExists(final Connection connection) throws SQLException {
    // skip if the column is already present
    if (columnExists(connection, TABLE_NAME, COLUMN_NAME)) {
      return;
    }

    // add the column (idempotent)
    if (isPostgresql(connection)) {
      // The DO block catches duplicate_column, so a column that appears between the existence
      // check and the ALTER does not abort the migration.
      runStatement(connection, """
          DO $$
          BEGIN
            BEGIN
              ALTER TABLE aggregated_metrics ADD COLUMN node_id VARCHAR NULL;
            EXCEPTION
              WHEN duplicate_column THEN NULL;
            END;
          END $$;
          """);
    }
    else if (isH2(connection)) {
      // H2 accepts IF NOT EXISTS directly, which gives the same no-op on a repeated run.
      runStatement(connection, "ALTER TABLE aggregated_metrics ADD COLUMN IF NOT EXISTS node_id VARCHAR NULL");
    }
  }
}
