package com.telralix.nexus.datastore.internal.rest;

import java.util.Map;

import org.sonatype.nexus.datastore.api.DataStoreConfiguration;

/**
 * The data store as the REST API shows it: its name, type, source and connection settings, without its password.
 */
public class DataStoreApiXO
{
  private final String name;

  private final String type;

  private final String source;

  private final String jdbcUrl;

  private final String username;

  private final String schema;

  private final Integer maximumPoolSize;

  private final String advanced;

  public DataStoreApiXO(final DataStoreConfiguration configuration) {
    Map<String, String> attributes = configuration.getAttributes();
    this.name = configuration.getName();
    this.type = configuration.getType();
    this.source = configuration.getSource();
    this.jdbcUrl = attributes.get("jdbcUrl");
    this.username = attributes.get("username");
    this.schema = attributes.get("schema");
    this.maximumPoolSize = attributes.get("maximumPoolSize") == null ? null
        : Integer.valueOf(attributes.get("maximumPoolSize"));
    this.advanced = attributes.get("advanced");
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getSource() {
    return source;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public String getUsername() {
    return username;
  }

  public String getSchema() {
    return schema;
  }

  public Integer getMaximumPoolSize() {
    return maximumPoolSize;
  }

  public String getAdvanced() {
    return advanced;
  }
}
