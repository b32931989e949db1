/*
 * Adds an index on node_id to the support_zip_info table as the 2.101 database migration, and does
 * nothing when that table is absent. migrate checks for the table, createIndexes names the index
 * and column, and createIndexIfNotExists skips work when the index already exists. tableExists,
 * indexExists, isPostgresql and runStatement are helpers taken from DatabaseMigrationStep.
 */
package com.telralix.nexus.distributed.internal.supportzip.store.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SupportZipInfoIndexesMigrationStep_2_101
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "support_zip_info";

  @Override
  public Optional<String> version() {
    return Optional.of("2.101");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {

    // Returning early lets the step pass on schemas that never had this table.
    if (!tableExists(connection, TABLE_NAME)) {
      return;
    }

    createIndexes(connection);
  }

  private void createIndexes(final Connection connection) throws SQLException {
    createIndexIfNotExists(connection, "idx_support_zip_info_by_node_id", TABLE_NAME, "node_id");
  }

  private void createIndexIfNotExists(
      final Connection connection,
      final String indexName,
      final String tableName,
      final String columns) throws SQLException {
    if (!indexExists(connection, tableName, indexName)) {

      // Only PostgreSQL gets the index; on any other database this method returns without creating
      // anything.
      if (isPostgresql(connection)) {
        // The DO block turns a duplicate_table error into NULL, so an index created between the
        // indexExists check and this statement does not fail the migration; here it runs CREATE
        // INDEX idx_support_zip_info_by_node_id ON support_zip_info (node_id).
        runStatement(
            connection,
            String.format(
                "DO $$\n" +
                    "BEGIN\n" +
                    "  BEGIN\n" +
                    "    CREATE INDEX %s ON %s (%s);\n" +
                    "  EXCEPTION\n" +
                    "    WHEN duplicate_table THEN NULL;\n" +
                    "  END;\n" +
                    "END $$;\n",
                indexName,
                tableName,
                columns));
      }
    }
  }
}
