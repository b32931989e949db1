/*
 * Database migration for schema version 2.36 that adds a non-null realm_name column with a default
 * to distributed_auth_ticket_cache. It does nothing if the table is missing or already has the
 * column. SQL is chosen by database type, and databases other than PostgreSQL and H2 get no
 * change.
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
 * Prototype scope makes Spring create a new instance each time the bean is requested.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class DistributedAuthTicketCacheRealmNameMigrationStep_2_36
    implements DatabaseMigrationStep
{
  private static final String TABLE_NAME = "distributed_auth_ticket_cache";

  private static final String COLUMN_NAME = "realm_name";

  @Override
  public Optional<String> version() {
    return Optional.of("2.36");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Skipping a missing table lets the step succeed on databases where that table was never
    // created.
    if (tableExists(connection, TABLE_NAME)) {
      addColumnIfNotExists(connection);
    }
  }

  private void addColumnIfNotExists(final Connection connection) throws SQLException {
    // Returning early when the column exists makes the step safe to run again.
    if (columnExists(connection, TABLE_NAME, COLUMN_NAME)) {
      return;
    }
    if (isPostgresql(connection)) {
      // Guard with a DO block that swallows duplicate_column.
      runStatement(connection, """
          DO $$
          BEGIN
            BEGIN
              ALTER TABLE distributed_auth_ticket_cache ADD COLUMN realm_name VARCHAR(200) NOT NULL DEFAULT '';
            EXCEPTION
              WHEN duplicate_column THEN NULL;
            END;
          END $$;
          """);
    }
    else if (isH2(connection)) {
      // IF NOT EXISTS also covers a column added between the check and the ALTER.
      runStatement(connection,
          "ALTER TABLE distributed_auth_ticket_cache ADD COLUMN IF NOT EXISTS realm_name VARCHAR(200) NOT NULL DEFAULT ''");
    }
  }
}
