/*
 * Database migration for schema version 2.73 that adds a unique index over repository_id,
 * parent_id and display_name on the Swift browse node table. It returns without changes when the
 * table is missing or the index already exists, then issues dialect-specific SQL for PostgreSQL or
 * H2; any other database is left untouched.
 */
package com.telralix.nexus.repository.swift.internal.store.upgrade;

import java.sql.Connection;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SwiftBrowseNodeIndexMigrationStep_2_73 implements DatabaseMigrationStep {

  private static final String TABLE_NAME = "swift_browse_node";
  private static final String INDEX_NAME = "uk_swift_browse_node_parent_display";

  @Override
  public Optional<String> version() {
    return Optional.of("2.73");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    if (!tableExists(connection, TABLE_NAME)) {
      return;
    }

    if (indexExists(connection, TABLE_NAME, INDEX_NAME)) {
      return;
    }

    if (isPostgresql(connection)) {
      // The inner block swallows duplicate_table, so an index that appears after the existence
      // check does not fail the step; rows that already repeat a key triple still make creation
      // fail.
      runStatement(connection,
          "DO $$\n" +
          "BEGIN\n" +
          "  BEGIN\n" +
          "    CREATE UNIQUE INDEX " + INDEX_NAME + "\n" +
          "        ON " + TABLE_NAME + " (repository_id, parent_id, display_name);\n" +
          "  EXCEPTION\n" +
          "    WHEN duplicate_table THEN NULL;\n" +
          "  END;\n" +
          "END $$;\n"
      );
    } else if (isH2(connection)) {
      // IF NOT EXISTS gives H2 the same tolerance of an index that already exists.
      runStatement(connection,
          "CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_NAME +
          " ON " + TABLE_NAME + " (repository_id, parent_id, display_name)"
      );
    }
  }
}
