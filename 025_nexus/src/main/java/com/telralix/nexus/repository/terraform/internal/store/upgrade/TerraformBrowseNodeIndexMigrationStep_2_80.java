/*
 * Migration step tagged 2.80 that adds three indexes to the terraform browse node table. The first
 * is unique over repository, parent and display name; the other two are plain indexes on the asset
 * and component ids. The step does nothing when the table is absent. Each index is created only
 * after an existence check, so running the step again leaves the schema unchanged. PostgreSQL and
 * H2 each get their own statement form, and on any other database no index is created.
 */
package com.telralix.nexus.repository.terraform.internal.store.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Creates the terraform browse node indexes if they are missing.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class TerraformBrowseNodeIndexMigrationStep_2_80
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "terraform_browse_node";

  private static final String UNIQUE_INDEX_NAME = "uk_terraform_browse_node_parent_display";

  private static final String ASSET_INDEX_NAME = "idx_terraform_browse_node_asset_id";

  private static final String COMPONENT_INDEX_NAME = "idx_terraform_browse_node_component_id";

  @Override
  public Optional<String> version() {
    return Optional.of("2.80");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Without the table there is nothing to index, and the CREATE statements would fail.
    if (!tableExists(connection, TABLE_NAME)) {
      return;
    }

    createIndexes(connection);
  }

  private void createIndexes(final Connection connection) throws SQLException {
    // The unique index stops two nodes under the same parent in one repository from sharing a
    // display name.
    createUniqueIndexIfNotExists(connection, UNIQUE_INDEX_NAME,
        "repository_id, parent_id, display_name");
    createIndexIfNotExists(connection, ASSET_INDEX_NAME, "asset_id");
    createIndexIfNotExists(connection, COMPONENT_INDEX_NAME, "component_id");
  }

  private void createUniqueIndexIfNotExists(final Connection connection, final String indexName, final String columns)
      throws SQLException
  {
    // The existence check skips the statement entirely. The guards inside the statements below
    // cover an index that appears between this check and its creation.
    if (indexExists(connection, TABLE_NAME, indexName)) {
      return;
    }

    // The anonymous PL/pgSQL block catches the duplicate_table error PostgreSQL raises for an
    // existing relation name, so an index already present ends the block quietly instead of
    // failing the migration.
    if (isPostgresql(connection)) {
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
              indexName, TABLE_NAME, columns));
    }
    else if (isH2(connection)) {
      // H2 accepts IF NOT EXISTS directly, so no error-handling block is needed.
      runStatement(connection,
          String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)", indexName, TABLE_NAME, columns));
    }
  }

  private void createIndexIfNotExists(final Connection connection, final String indexName, final String columns)
      throws SQLException
  {
    // The same existence-check-then-guarded-create pattern as the unique index, only without
    // UNIQUE.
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
              indexName, TABLE_NAME, columns));
    }
    else if (isH2(connection)) {
      runStatement(connection,
          String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)", indexName, TABLE_NAME, columns));
    }
  }
}
