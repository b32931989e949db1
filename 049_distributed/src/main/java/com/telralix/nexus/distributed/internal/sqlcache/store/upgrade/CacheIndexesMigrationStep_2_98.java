/*
 * Adds three indexes to the distributed_cache table as the version 2.98 migration step: a unique
 * index on (name, key), and plain indexes on (name, key, expiration_date) and on expiration_date.
 * migrate returns early when the table is absent; otherwise createIndexes calls the two helpers in
 * turn. Each helper skips an index that already exists under that name and, only on PostgreSQL,
 * runs an anonymous DO block that swallows a duplicate_table error. On any other database no
 * statement is issued.
 */
package com.telralix.nexus.distributed.internal.sqlcache.store.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CacheIndexesMigrationStep_2_98
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "distributed_cache";

  @Override
  public Optional<String> version() {
    return Optional.of("2.98");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Without the table there is nothing to index, and each CREATE INDEX would fail on the missing
    // relation.
    if (!tableExists(connection, TABLE_NAME)) {
      return;
    }

    createIndexes(connection);
  }

  private void createIndexes(final Connection connection) throws SQLException {
    // The unique index stops two rows from sharing the same name and key pair.
    createUniqueIndexIfNotExists(connection, "idx_distributed_cache_name_key", TABLE_NAME, "name, key");
    createIndexIfNotExists(connection, "idx_distributed_cache_name_key_date", TABLE_NAME,
        "name, key, expiration_date");
    createIndexIfNotExists(connection, "idx_distributed_cache_expiration_date", TABLE_NAME, "expiration_date");
  }

  private void createUniqueIndexIfNotExists(final Connection connection, final String indexName,
      final String tableName,
      final String columns) throws SQLException
  {
    if (indexExists(connection, tableName, indexName)) {
      return;
    }

    if (isPostgresql(connection)) {
      // PostgreSQL-specific; an index that already exists is ignored instead of failing the migration
      runStatement(connection, String.format(
          "DO $$\n"
              + "BEGIN\n"
              + "  BEGIN\n"
              + "    CREATE UNIQUE INDEX %s ON %s (%s);\n"
              + "  EXCEPTION\n"
              + "    WHEN duplicate_table THEN NULL;\n"
              + "  END;\n"
              + "END $$;\n",
          indexName, tableName, columns));
    }
  }

  private void createIndexIfNotExists(final Connection connection, final String indexName, final String tableName,
      final String columns) throws SQLException
  {
    if (indexExists(connection, tableName, indexName)) {
      return;
    }

    // This follows the same flow as the unique variant: the name check plus the exception handler
    // let a rerun of the step finish without error.
    if (isPostgresql(connection)) {
      runStatement(connection, String.format(
          "DO $$\n"
              + "BEGIN\n"
              + "  BEGIN\n"
              + "    CREATE INDEX %s ON %s (%s);\n"
              + "  EXCEPTION\n"
              + "    WHEN duplicate_table THEN NULL;\n"
              + "  END;\n"
              + "END $$;\n",
          indexName, tableName, columns));
    }
  }
}
