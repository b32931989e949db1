/*
 * Database migration for schema version 2.97 that makes sure all three Swift browse node indexes
 * exist: the unique (repository_id, parent_id, display_name) index and the asset_id and
 * component_id lookup indexes, under the same names used by the 2.73 and 2.96 steps. Each index is
 * looked up by name first, so the step only fills in whichever are missing; on a table that
 * already has all three it issues no DDL. The two helpers differ only in the UNIQUE keyword and
 * both skip databases other than PostgreSQL and H2.
 */
package com.telralix.nexus.repository.swift.internal.store.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SwiftBrowseNodeIndexMigrationStep_2_97 implements DatabaseMigrationStep {

  private static final String TABLE_NAME = "swift_browse_node";
  private static final String UNIQUE_INDEX_NAME = "uk_swift_browse_node_parent_display";
  private static final String ASSET_INDEX_NAME = "idx_swift_browse_node_asset_id";
  private static final String COMPONENT_INDEX_NAME = "idx_swift_browse_node_component_id";

  @Override
  public Optional<String> version() {
    return Optional.of("2.97");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Without the table there is nothing to index.
    if (!tableExists(connection, TABLE_NAME)) {
      return;
    }

    createAllIndexes(connection);
  }

  private void createAllIndexes(final Connection connection) throws SQLException {
    // The unique index is attempted first; if its creation throws, the two lookup indexes after it
    // are not attempted.
    createUniqueIndexIfNotExists(connection, UNIQUE_INDEX_NAME, "repository_id, parent_id, display_name");
    createIndexIfNotExists(connection, ASSET_INDEX_NAME, "asset_id");
    createIndexIfNotExists(connection, COMPONENT_INDEX_NAME, "component_id");
  }

  /**
   * The column list goes in verbatim, so "repository_id, parent_id, display_name" becomes ON
   * swift_browse_node (repository_id, parent_id, display_name).
   */
  private void createUniqueIndexIfNotExists(final Connection connection, final String indexName, final String columns) throws SQLException {
    if (indexExists(connection, TABLE_NAME, indexName)) {
      return;
    }

    if (isPostgresql(connection)) {
      // Only duplicate_table is caught; if rows already repeat a key triple, the unique index
      // cannot be built and the error propagates.
      runStatement(connection,
          String.format(
              "DO $$\n" +
              "BEGIN\n" +
              "  BEGIN\n" +
              "    CREATE UNIQUE INDEX %s ON %s (%s);\n" +
              "  EXCEPTION\n" +
              "    WHEN duplicate_table THEN NULL;\n" +
              "  END;\n" +
              "END $$;\n",
              indexName, TABLE_NAME, columns
          )
      );
    } else if (isH2(connection)) {
      // IF NOT EXISTS tolerates an index that already exists, matching the PostgreSQL branch.
      runStatement(connection,
          String.format(
              "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)",
              indexName, TABLE_NAME, columns
          )
      );
    }
  }

  /**
   * Same flow as the unique helper but builds a plain index, so duplicate values in asset_id or
   * component_id never block it.
   */
  private void createIndexIfNotExists(final Connection connection, final String indexName, final String columns) throws SQLException {
    if (indexExists(connection, TABLE_NAME, indexName)) {
      return;
    }

    if (isPostgresql(connection)) {
      runStatement(connection,
          String.format(
              "DO $$\n" +
              "BEGIN\n" +
              "  BEGIN\n" +
              "    CREATE INDEX %s ON %s (%s);\n" +
              "  EXCEPTION\n" +
              "    WHEN duplicate_table THEN NULL;\n" +
              "  END;\n" +
              "END $$;\n",
              indexName, TABLE_NAME, columns
          )
      );
    } else if (isH2(connection)) {
      runStatement(connection,
          String.format(
              "CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
              indexName, TABLE_NAME, columns
          )
      );
    }
  }
}
