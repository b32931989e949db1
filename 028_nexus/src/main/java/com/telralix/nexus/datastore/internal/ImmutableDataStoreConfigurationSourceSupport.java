package com.telralix.nexus.datastore.internal;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.telralix.nexus.datastore.DataStoreConfigurationSourceSupport;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.datastore.DataStoreConfigurationSource;
import org.sonatype.nexus.datastore.api.DataStoreConfiguration;

/**
 * Support for {@link DataStoreConfigurationSource} whose configurations are immutable.
 */
public abstract class ImmutableDataStoreConfigurationSourceSupport
    extends DataStoreConfigurationSourceSupport implements DataStoreConfigurationSource
{
  /**
   * Maps each store name to its trimmed property table. Only successful loads fill it, and
   * browseStoreNames lists exactly its keys.
   */
  private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();

  @Override
  public boolean isModifiable() {
    // Configurations from this source are read-only, which is why save and delete below do
    // nothing.
    return false;
  }

  /**
   * Browse the names of all {@link DataStoreConfigurationSource} managed stores
   *
   * @return list of names of the loaded stores
   */
  @Override
  public Iterable<String> browseStoreNames() {
    // Loading the default store first means it is listed whenever its properties are complete. The
    // returned list is a copy, so later loads do not change it.
    load("nexus");
    synchronized (properties) {
      return properties.keySet().stream().collect(Collectors.toList());
    }
  }

  /**
   * Load and cache a {@link DataStoreConfiguration} of a {@link DataStoreConfigurationSource} types from a string id.
   *
   * @param id the identifier for the {@link DataStoreConfiguration} to load
   * @return the {@link DataStoreConfiguration} matching the provided identifier
   */
  @Override
  public synchronized DataStoreConfiguration load(final String id) {
    checkName(id);
    synchronized (properties) {
      Map<String, String> table = compute(id);
      if (table == null) {
        log.debug("No properties found");
        return null;
      }
      if (!DataStoreConfigurationConstants.REQUIRED_FIELDS.stream().allMatch(table::containsKey)) {
        log.debug("Unable to build found {}",
            table.keySet());
        return null;
      }
      // Only complete tables are cached, so a failed load never adds a name to browseStoreNames.
      properties.put(id, table);
      // Convert the found properties to a configuration
      DataStoreConfiguration configuration = new DataStoreConfiguration();
      configuration.setName(id);
      configuration.setType(table.get("type"));
      // Attributes are every key except the top-level ones. filterKeys gives a view backed by the
      // cached table.
      configuration.setAttributes(Maps.filterKeys(table,
          Predicates.not(Predicates.in(DataStoreConfigurationConstants.TOP_LEVEL_KEYS))));
      configuration.setSource(source());

      String url = configuration.getAttributes().getOrDefault("jdbcUrl", "");
      // The driver is the second colon-separated part, so jdbc:h2:file:db gives h2. A missing
      // jdbcUrl yields the malformed text, which only appears in the log line.
      String driver = Arrays.stream(url.split(":")).skip(1).findFirst()
          .orElse("malformed jdbcUrl: " + url);
      log.info("Loaded '{}' data store configuration from {} ({})", id, source(),
          driver);
      return configuration;
    }
  }

  private Map<String, String> compute(final String id) {
    // getFields must return a mutable map with non-null values, because trimming rewrites entries
    // in place and calls trim on each value.
    Map<String, String> table = maybeTrimProperties(getFields(id));
    if (!DataStoreConfigurationConstants.REQUIRED_FIELDS.stream().allMatch(table::containsKey)) {
      log.debug("Unable to build from {} found {}",
          source(), table.keySet());
      return null;
    }
    String type = table.get("type");
    // A blank type falls back to jdbc.
    if (Strings2.isBlank(type)) {
      table.put("type", "jdbc");
    }
    return table;
  }

  @Override
  public void save(final DataStoreConfiguration configuration) {
    //no-op
  }

  @Override
  public void delete(final DataStoreConfiguration configuration) {
    //no-op
  }

  /**
   * Load any existing properties for the provided identifier.
   * @param id the identifier for the {@link DataStoreConfiguration} of interest.
   */
  protected abstract Map<String, String> getFields(String id);

  /**
   * The source identifier of the configuration.
   */
  protected abstract String source();

  /**
   * Helper that trims the values of the provided properties in place, leaving sensitive values untouched.
   *
   * @param properties a map representing found properties
   * @return the same properties with trimmed values.
   */
  private static Map<String, String> maybeTrimProperties(final Map<String, String> properties) {
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      // Values of sensitive keys are kept exactly as given. Only the others lose surrounding
      // whitespace.
      if (!DataStoreConfiguration.isSensitiveKey(entry.getKey())) {
        String value = entry.getValue();
        String trimmedValue = value.trim();
        if (!trimmedValue.equals(value)) {
          entry.setValue(trimmedValue);
        }
      }
    }
    return properties;
  }
}
