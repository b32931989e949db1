/*
 * Holds the shared key names for data store configuration: the fields a store must supply and its
 * top-level keys.
 */
package com.telralix.nexus.datastore.internal;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class DataStoreConfigurationConstants
{
  public static final String NAME_KEY = "name";

  public static final String TYPE_KEY = "type";

  public static final String JDBC_URL_KEY = "jdbcUrl";

  /**
   * Arrays.asList is fixed-size, so add or remove on this list throws
   * UnsupportedOperationException.
   */
  public static final Collection<String> REQUIRED_FIELDS = Arrays.asList(JDBC_URL_KEY);

  public static final Set<String> TOP_LEVEL_KEYS = ImmutableSet.of(NAME_KEY, TYPE_KEY);
}
