/*
 * Adds an index on the repository_format column of the repository_metrics table as schema version
 * 2.58, but only on PostgreSQL and only when that table exists. migrate checks the database and
 * the table, createIndexes names the index, and createIndexIfNotExists looks for it before running
 * a guarded CREATE INDEX.
 */
package com.telralix.nexus.repository.content.store.metrics.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
@Scope("prototype")
public class RepositoryMetricsIndexesMigrationStep_2_58
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "repository_metrics";

  @Override
  public Optional<String> version() {
    return Optional.of("2.58");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // On other databases, or where the table is absent, the step does nothing and still completes.
    if (isPostgresql(connection) && tableExists(connection, TABLE_NAME)) {
      createIndexes(connection);
    }
  }

  private void createIndexes(final Connection connection) throws SQLException {
    createIndexIfNotExists(connection, "idx_repository_metrics_repository_format", TABLE_NAME, "repository_format");
  }

  private void createIndexIfNotExists(
      final Connection connection,
      final String indexName,
      final String tableName,
      final String columns) throws SQLException
  {
    // Returning early means that running the step again leaves an existing index alone.
    if (indexExists(connection, tableName, indexName)) {
      return;
    }

    // The DO block swallows duplicate_table, so an index created between the existence check and
    // this statement does not fail the migration.
    runStatement(connection, format("""
        DO $$
        BEGIN
          BEGIN
            CREATE INDEX %s ON %s (%s);
          EXCEPTION
            WHEN duplicate_table THEN NULL;
          END;
        END $$;
        """, indexName, tableName, columns));
  }
}
