/*
 * Adds six columns to the search_components table in the 2.37 migration step, and does nothing
 * when tableExists reports the table missing. migrate calls one helper per column in a fixed
 * order. Each helper returns early when columnExists already reports its column, then picks SQL by
 * database: PostgreSQL gets an ALTER TABLE inside a DO block that swallows duplicate_column, and
 * H2 gets ALTER TABLE with ADD COLUMN IF NOT EXISTS. The three TSVECTOR columns are created on
 * PostgreSQL alone, and a database that is neither PostgreSQL nor H2 gets no statements. Because
 * every path tolerates an existing column, running the step twice leaves the schema unchanged.
 */
package com.telralix.nexus.distributed.internal.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Prototype scope gives each lookup of this step a fresh instance; it keeps no per-run state
 * beyond the constant table name.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class SearchComponentsAdditionalColumnsMigrationStep_2_37 implements DatabaseMigrationStep {

  private static final String TABLE_NAME = "search_components";

  @Override
  public Optional<String> version() {
    // Reports 2.37 as this step's version through DatabaseMigrationStep.
    return Optional.of("2.37");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Without the table there is nothing to alter, so all six additions are skipped together
    // instead of failing on a missing table.
    if (tableExists(connection, TABLE_NAME)) {
      addEntityVersionColumn(connection);
      addTsvectorTagsColumn(connection);
      addAttributesColumn(connection);
      addTagsColumn(connection);
      addFormatFieldValues6Column(connection);
      addFormatFieldValues7Column(connection);
    }
  }

  private void addEntityVersionColumn(final Connection connection) throws SQLException {
    // Checking first avoids issuing any DDL when the column is present; the database-specific
    // guards below still cover a column that appears between this check and the ALTER.
    if (columnExists(connection, TABLE_NAME, "entity_version")) {
      return;
    }
    if (isPostgresql(connection)) {
      // The inner BEGIN/EXCEPTION block turns a duplicate_column error into NULL, a no-op, so the
      // statement succeeds even if the column already exists.
      runStatement(connection, String.format("DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE %s ADD COLUMN entity_version INT;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n", TABLE_NAME));
    } else if (isH2(connection)) {
      // H2 accepts IF NOT EXISTS directly, which gives the same repeat-safe result without a
      // procedural block.
      runStatement(connection, String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS entity_version INT", TABLE_NAME));
    }
  }

  private void addTsvectorTagsColumn(final Connection connection) throws SQLException {
    if (columnExists(connection, TABLE_NAME, "tsvector_tags")) {
      return;
    }
    // TSVECTOR is a PostgreSQL type, so there is no H2 branch and H2 databases end up without this
    // column.
    if (isPostgresql(connection)) {
      runStatement(connection, String.format("DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE %s ADD COLUMN tsvector_tags TSVECTOR;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n", TABLE_NAME));
    }
    // tsvector columns are only added on PostgreSQL
  }

  private void addAttributesColumn(final Connection connection) throws SQLException {
    if (columnExists(connection, TABLE_NAME, "attributes")) {
      return;
    }
    if (isPostgresql(connection)) {
      runStatement(connection, String.format("DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE %s ADD COLUMN attributes JSONB;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n", TABLE_NAME));
    } else if (isH2(connection)) {
      // H2 gets JSON where PostgreSQL gets JSONB, so this column's type differs by database; tags
      // below follows the same split.
      runStatement(connection, String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS attributes JSON", TABLE_NAME));
    }
  }

  private void addTagsColumn(final Connection connection) throws SQLException {
    if (columnExists(connection, TABLE_NAME, "tags")) {
      return;
    }
    if (isPostgresql(connection)) {
      runStatement(connection, String.format("DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE %s ADD COLUMN tags JSONB;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n", TABLE_NAME));
    } else if (isH2(connection)) {
      runStatement(connection, String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS tags JSON", TABLE_NAME));
    }
  }

  private void addFormatFieldValues6Column(final Connection connection) throws SQLException {
    if (columnExists(connection, TABLE_NAME, "format_field_values_6")) {
      return;
    }
    if (isPostgresql(connection)) {
      runStatement(connection, String.format("DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE %s ADD COLUMN format_field_values_6 TSVECTOR;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n", TABLE_NAME));
    }
    // tsvector columns are only added on PostgreSQL
  }

  private void addFormatFieldValues7Column(final Connection connection) throws SQLException {
    if (columnExists(connection, TABLE_NAME, "format_field_values_7")) {
      return;
    }
    if (isPostgresql(connection)) {
      runStatement(connection, String.format("DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    ALTER TABLE %s ADD COLUMN format_field_values_7 TSVECTOR;\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_column THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n", TABLE_NAME));
    }
    // tsvector columns are only added on PostgreSQL
  }

}
