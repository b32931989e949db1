/*
 * Stand-in for the host's database migration step: a change of the schema at a data version, with helpers
 * that look at the database.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

public interface DatabaseMigrationStep
{
  Optional<String> version();

  void migrate(Connection connection) throws Exception;

  default boolean tableExists(final Connection connection, final String tableName) throws SQLException {
    DatabaseMetaData metaData = connection.getMetaData();
    for (String name : new String[]{tableName.toUpperCase(), tableName.toLowerCase()}) {
      try (ResultSet tables = metaData.getTables(null, null, name, null)) {
        if (tables.next()) {
          return true;
        }
      }
    }
    return false;
  }

  default boolean columnExists(final Connection connection, final String tableName, final String columnName)
      throws SQLException
  {
    DatabaseMetaData metaData = connection.getMetaData();
    for (String table : new String[]{tableName.toUpperCase(), tableName.toLowerCase()}) {
      try (ResultSet columns = metaData.getColumns(null, null, table, null)) {
        while (columns.next()) {
          if (columnName.equalsIgnoreCase(columns.getString("COLUMN_NAME"))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  default boolean indexExists(final Connection connection, final String tableName, final String indexName)
      throws SQLException
  {
    DatabaseMetaData metaData = connection.getMetaData();
    for (String table : new String[]{tableName.toUpperCase(), tableName.toLowerCase()}) {
      try (ResultSet indexes = metaData.getIndexInfo(null, null, table, false, false)) {
        while (indexes.next()) {
          if (indexName.equalsIgnoreCase(indexes.getString("INDEX_NAME"))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  default boolean isH2(final Connection connection) throws SQLException {
    return "H2".equals(connection.getMetaData().getDatabaseProductName());
  }

  default boolean isPostgresql(final Connection connection) throws SQLException {
    return "PostgreSQL".equals(connection.getMetaData().getDatabaseProductName());
  }

  /**
   * Runs the SQL; the count of rows it changed (0 for a statement that changes none).
   */
  default int runStatement(final Connection connection, final String sql) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
      return Math.max(statement.getUpdateCount(), 0);
    }
  }
}
