/*
 * Reads a named data store's settings from environment variables and turns their names into
 * property keys. Its order puts it ahead of the system-properties source.
 */
package com.telralix.nexus.datastore;

import com.telralix.nexus.datastore.internal.ImmutableDataStoreConfigurationSourceSupport;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Qualifier(DataStoreConfigurationEnvironmentVariableSource.ENV_VAR)
@Order(Ordered.HIGHEST_PRECEDENCE)
@Singleton
public class DataStoreConfigurationEnvironmentVariableSource
    extends ImmutableDataStoreConfigurationSourceSupport
{
  static final String ENV_VAR = "environment-variables";

  private static final String ENV_PREFIX = "NEXUS_DATASTORE_";

  @Override
  public String getName() {
    return "Environment Variables";
  }

  @Override
  protected Map<String, String> getFields(final String storeName) {
    // With store name "nexus" the prefix is "NEXUS_DATASTORE_NEXUS_".
    String envPrefix = ENV_PREFIX + storeName.toUpperCase() + "_";
    // toMap throws IllegalStateException if two variables map to one property, such as
    // "..._JDBC_URL" and "..._jdbc_url".
    return System.getenv().keySet().stream()
        .filter(k -> k.startsWith(envPrefix))
        .collect(Collectors.toMap(key -> envToProperty(
            key.substring(envPrefix.length())), System::getenv));
  }

  private static String envToProperty(final String key) {
    // "POOL_MAX" becomes "pool.max" and "JDBCURL" becomes "jdbcUrl", but "JDBC_URL" becomes
    // "jdbc.url".
    return key.replaceAll("_", ".").toLowerCase().replaceAll("jdbcurl", "jdbcUrl");
  }

  @Override
  protected String source() {
    return ENV_VAR;
  }
}
