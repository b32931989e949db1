package com.telralix.nexus.datastore.internal.rest;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import org.sonatype.nexus.datastore.api.DataStoreConfiguration;

/**
 * A data store as a REST client sends it back to change it: the values shown by {@link DataStoreApiXO}, and the
 * password when it is to change.
 */
public class DataStoreApiUpdateXO
{
  @NotBlank
  private String name;

  private String type;

  private String source;

  private String jdbcUrl;

  private String username;

  private String password;

  private String schema;

  private Integer maximumPoolSize;

  private String advanced;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public void setJdbcUrl(final String jdbcUrl) {
    this.jdbcUrl = jdbcUrl;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(final String schema) {
    this.schema = schema;
  }

  public Integer getMaximumPoolSize() {
    return maximumPoolSize;
  }

  public void setMaximumPoolSize(final Integer maximumPoolSize) {
    this.maximumPoolSize = maximumPoolSize;
  }

  public String getAdvanced() {
    return advanced;
  }

  public void setAdvanced(final String advanced) {
    this.advanced = advanced;
  }

  /**
   * The configuration it describes; settings it leaves out are not part of it.
   */
  public DataStoreConfiguration toDataStoreConfiguration() {
    DataStoreConfiguration configuration = new DataStoreConfiguration();
    configuration.setName(name);
    configuration.setType(type);
    configuration.setSource(source);
    Map<String, String> attributes = new HashMap<>();
    put(attributes, "jdbcUrl", jdbcUrl);
    put(attributes, "username", username);
    put(attributes, "password", password);
    put(attributes, "schema", schema);
    put(attributes, "maximumPoolSize", maximumPoolSize == null ? null : maximumPoolSize.toString());
    put(attributes, "advanced", advanced);
    configuration.setAttributes(attributes);
    return configuration;
  }

  private static void put(final Map<String, String> attributes, final String key, final String value) {
    if (value != null) {
      attributes.put(key, value);
    }
  }
}
