/*
 * Database migration at version 2.35 that adds a JSON "properties" column to the reconcile plan
 * details table. It only acts when the table exists and the column is still missing. On PostgreSQL
 * it runs an anonymous block that adds a JSONB column and swallows a duplicate_column error, which
 * keeps a concurrent or repeated run harmless. On H2 it relies on ADD COLUMN IF NOT EXISTS. On any
 * other database it does nothing.
 */
package com.telralix.nexus.reconcile.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Adds the properties column to the reconcile plan details table
 */
@Scope("prototype")
@Component
public class ReconcilePlanDetailsPropertiesMigrationStep_2_35
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "reconcile_plan_details";
  private static final String COLUMN_NAME = "properties";

  @Override
  public Optional<String> version() {
    return Optional.of("2.35");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // When the table is absent, the step does nothing and reports success.
    if (tableExists(connection, TABLE_NAME)) {
      addColumnIfNotExists(connection);
    }
  }

  private void addColumnIfNotExists(final Connection connection) throws SQLException {
    // Checking first lets the step be rerun without issuing DDL against a column that is already
    // there.
    if (columnExists(connection, TABLE_NAME, COLUMN_NAME)) {
      return;
    }

    if (isPostgresql(connection)) {
      String query = "DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE reconcile_plan_details ADD COLUMN properties JSONB;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n";
      runStatement(connection, query);
    }
    else if (isH2(connection)) {
      runStatement(connection, "ALTER TABLE reconcile_plan_details ADD COLUMN IF NOT EXISTS properties JSON");
    }
  }
}
