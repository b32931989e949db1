/*
 * Stand-in for the host's data store API: the name, type, source and settings of a data store.
 */
package org.sonatype.nexus.datastore.api;

public class DataStoreConfiguration
{
  private String name;

  private String type;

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

  private String source;

  private java.util.Map<String, String> attributes = new java.util.HashMap<>();

  /**
   * The configuration source the configuration came from.
   */
  public String getSource() {
    return source;
  }

  public void setSource(final String source) {
    this.source = source;
  }

  /**
   * The settings of the store (jdbcUrl, username, password, schema, maximumPoolSize, advanced).
   */
  public java.util.Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(final java.util.Map<String, String> attributes) {
    this.attributes = attributes;
  }

  /**
   * Whether the attribute holds a secret (a password), whose value is never shown.
   */
  public static boolean isSensitiveKey(final String key) {
    return key != null && key.toLowerCase(java.util.Locale.ROOT).contains("password");
  }

  /**
   * The values that differ between the two, by "name", "type", "source" or "attributes->key": each as one entry
   * from the old value to the new one (a sensitive value shown redacted).
   */
  public static java.util.Map<String, java.util.Map<String, String>> diff(
      final DataStoreConfiguration oldConfiguration,
      final DataStoreConfiguration newConfiguration)
  {
    java.util.Map<String, java.util.Map<String, String>> diff = new java.util.TreeMap<>();
    differ(diff, "name", false, oldConfiguration.getName(), newConfiguration.getName());
    differ(diff, "type", false, oldConfiguration.getType(), newConfiguration.getType());
    differ(diff, "source", false, oldConfiguration.getSource(), newConfiguration.getSource());
    java.util.Set<String> keys = new java.util.TreeSet<>(oldConfiguration.getAttributes().keySet());
    keys.addAll(newConfiguration.getAttributes().keySet());
    for (String key : keys) {
      differ(diff, "attributes->" + key, isSensitiveKey(key), oldConfiguration.getAttributes().get(key),
          newConfiguration.getAttributes().get(key));
    }
    return diff;
  }

  private static void differ(
      final java.util.Map<String, java.util.Map<String, String>> diff,
      final String name,
      final boolean sensitive,
      final String oldValue,
      final String newValue)
  {
    if (!java.util.Objects.equals(oldValue, newValue)) {
      diff.put(name, java.util.Collections.singletonMap(sensitive ? "**REDACTED**" : String.valueOf(oldValue),
          sensitive ? "**REDACTED**" : String.valueOf(newValue)));
    }
  }
}
