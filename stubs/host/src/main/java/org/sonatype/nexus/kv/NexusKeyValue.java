/*
 * Stand-in for the host's key-value store API: a key with its typed value.
 */
package org.sonatype.nexus.kv;

public class NexusKeyValue
{
  private String key;

  private ValueType type;

  private Object value;

  public NexusKeyValue() {
  }

  public NexusKeyValue(final String key, final ValueType type, final Object value) {
    this.key = key;
    this.type = type;
    this.value = value;
  }

  public String key() {
    return key;
  }

  public ValueType type() {
    return type;
  }

  public Object value() {
    return value;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public void setType(final ValueType type) {
    this.type = type;
  }

  public void setValue(final Object value) {
    this.value = value;
  }

  /**
   * The value as a boolean (a stored text "true" is true).
   */
  public boolean getAsBoolean() {
    return value instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(value));
  }

  /**
   * The value read as the type (a value kept as a map or another object is converted by the mapper).
   */
  public <T> T getAsObject(final com.fasterxml.jackson.databind.ObjectMapper mapper, final Class<T> type) {
    if (value == null || type.isInstance(value)) {
      return type.cast(value);
    }
    return mapper.convertValue(value, type);
  }
}
