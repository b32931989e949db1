/*
 * Stand-in for the host's attributes map: string-keyed values over a backing map, with typed reads (numbers and
 * strings converted to the asked type, times to Joda-Time) and class-keyed entries (the class name is the key).
 */
package org.sonatype.nexus.common.collect;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.time.DateHelper;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class AttributesMap
    implements Iterable<Map.Entry<String, Object>>
{
  protected final Map<String, Object> backing;

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = checkNotNull(backing);
  }

  public AttributesMap() {
    this(new HashMap<>());
  }

  @Override
  public Iterator<Map.Entry<String, Object>> iterator() {
    return backing.entrySet().iterator();
  }

  public Map<String, Object> backing() {
    return backing;
  }

  public Set<String> keys() {
    return backing.keySet();
  }

  public Object get(final String key) {
    return backing.get(key);
  }

  public <T> T get(final String key, final Class<T> type) {
    return convert(backing.get(key), type);
  }

  public <T> T get(final String key, final Class<T> type, final T defaultValue) {
    T value = get(key, type);
    return value != null ? value : defaultValue;
  }

  public <T> T get(final Class<T> type) {
    return get(type.getName(), type);
  }

  /**
   * The value of the key, or the default where there is none.
   */
  public Object get(final String key, final Object defaultValue) {
    Object value = backing.get(key);
    return value != null ? value : defaultValue;
  }

  public Object require(final String key) {
    Object value = backing.get(key);
    checkState(value != null, "Missing attribute: %s", key);
    return value;
  }

  public <T> T require(final String key, final Class<T> type) {
    T value = get(key, type);
    checkState(value != null, "Missing attribute: %s", key);
    return value;
  }

  public <T> T require(final Class<T> type) {
    return require(type.getName(), type);
  }

  public Object set(final String key, final Object value) {
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  public <T> T set(final Class<T> type, final T value) {
    return type.cast(set(type.getName(), value));
  }

  public Object remove(final String key) {
    return backing.remove(key);
  }

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }

  public boolean contains(final Class<?> type) {
    return contains(type.getName());
  }

  public boolean isEmpty() {
    return backing.isEmpty();
  }

  public int size() {
    return backing.size();
  }

  @SuppressWarnings("unchecked")
  protected static <T> T convert(final Object value, final Class<T> type) {
    if (value == null || type.isInstance(value)) {
      return (T) value;
    }
    if (value instanceof Number number) {
      if (type == Integer.class) {
        return (T) Integer.valueOf(number.intValue());
      }
      if (type == Long.class) {
        return (T) Long.valueOf(number.longValue());
      }
      if (type == Double.class) {
        return (T) Double.valueOf(number.doubleValue());
      }
    }
    if (value instanceof String text) {
      if (type == Boolean.class) {
        return (T) Boolean.valueOf(text);
      }
      if (type == Integer.class) {
        return (T) Integer.valueOf(text);
      }
      if (type == Long.class) {
        return (T) Long.valueOf(text);
      }
    }
    if (value instanceof OffsetDateTime time && type == DateTime.class) {
      return (T) DateHelper.toDateTime(time);
    }
    if (type == String.class) {
      return (T) value.toString();
    }
    throw new ClassCastException("Attribute of " + value.getClass().getName() + " is no " + type.getName());
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
