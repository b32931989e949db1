/*
 * Database migration for schema version 2.96 that adds two non-unique lookup indexes to the Swift
 * browse node table, one on asset_id and one on component_id. Nothing happens when the table is
 * absent. Otherwise each index goes through createIndexIfNotExists, which looks the index up by
 * name and then runs PostgreSQL or H2 DDL, doing nothing on other databases.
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
public class SwiftBrowseNodeIndexMigrationStep_2_96 implements DatabaseMigrationStep {

  private static final String TABLE_NAME = "swift_browse_node";
  private static final String ASSET_INDEX_NAME = "idx_swift_browse_node_asset_id";
  private static final String COMPONENT_INDEX_NAME = "idx_swift_browse_node_component_id";

  @Override
  public Optional<String> version() {
    return Optional.of("2.96");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    if (!tableExists(connection, TABLE_NAME)) {
      return;
    }

    createIndexes(connection);
  }

  private void createIndexes(final Connection connection) throws SQLException {
    // Each index is checked on its own, so if only the asset index exists the component index is
    // still created.
    createIndexIfNotExists(connection, ASSET_INDEX_NAME, "asset_id");
    createIndexIfNotExists(connection, COMPONENT_INDEX_NAME, "component_id");
  }

  /**
   * The columns text is substituted verbatim into the SQL, e.g. "asset_id" gives CREATE INDEX
   * idx_swift_browse_node_asset_id ON swift_browse_node (asset_id).
   */
  private void createIndexIfNotExists(final Connection connection, final String indexName, final String columns) throws SQLException {
    if (indexExists(connection, TABLE_NAME, indexName)) {
      return;
    }

    if (isPostgresql(connection)) {
      // Catching duplicate_table keeps an index that appears after the name check from aborting
      // the migration.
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
      // H2 relies on IF NOT EXISTS for the same effect.
      runStatement(connection,
          String.format(
              "CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
              indexName, TABLE_NAME, columns
          )
      );
    }
  }
}
