/*
 * Read-only view of the data store settings sent to clients, adding username, JDBC URL and schema
 * to the editable pool size and advanced text it inherits.
 */
package com.telralix.nexus.datastore.internal.ui;

/*
 * Contains combination of all data store configuration which might be set or modified
 */
public class DataStoreXO
    extends MutableDataStoreXO
{
  private final String username;

  private final String jdbcUrl;

  private final String schema;

  /**
   * No masking happens here; the resource redacts the URL before calling this.
   */
  public DataStoreXO(final String username, final String jdbcUrl,
              final String schema, final Integer maximumConnectionPool,
              final String advanced) {
    super(maximumConnectionPool, advanced);
    this.schema = schema;
    this.username = username;
    this.jdbcUrl = jdbcUrl;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public String getSchema() {
    return schema;
  }

  public String getUsername() {
    return username;
  }
}
