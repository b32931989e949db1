/*
 * Reads a named data store's settings from JVM system properties, stripping the store prefix to
 * leave the property key. It is ordered just after the environment-variable source.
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
@Qualifier(DataStoreConfigurationSystemPropertiesSource.SYSTEM_PROPERTIES)
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
@Singleton
public class DataStoreConfigurationSystemPropertiesSource
    extends ImmutableDataStoreConfigurationSourceSupport
{
  static final String SYSTEM_PROPERTIES = "system-properties";

  private static final String SYSTEM_PROPERTY_PREFIX = "nexus.datastore.";

  @Override
  public String getName() {
    return "System Properties";
  }

  @Override
  protected Map<String, String> getFields(final String storeName) {
    // The store name is matched case-sensitively: with store "nexus",
    // "nexus.datastore.nexus.jdbcUrl" yields key "jdbcUrl".
    String systemPrefix = SYSTEM_PROPERTY_PREFIX + storeName + ".";
    // Only properties whose key and value are both strings are seen. Distinct keys sharing the
    // prefix keep distinct suffixes, so toMap cannot hit duplicates.
    return System.getProperties().stringPropertyNames().stream()
        .filter(k -> k.startsWith(systemPrefix))
        .collect(Collectors.toMap(key -> key.substring(systemPrefix.length()), System::getProperty));
  }

  @Override
  protected String source() {
    return SYSTEM_PROPERTIES;
  }
}
