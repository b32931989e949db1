/*
 * Stand-in for the host's view API: the query parameters of a request.
 */
package org.sonatype.nexus.repository.view;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

public class Parameters
    implements Iterable<Map.Entry<String, String>>
{
  private final ListMultimap<String, String> entries = LinkedListMultimap.create();

  @Nullable
  public Parameters remove(final String name) {
    entries.removeAll(name);
    return this;
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return entries.entries().iterator();
  }

  public String get(final String name) {
    List<String> values = entries.get(name);
    return values.isEmpty() ? null : values.get(0);
  }

  public List<String> getAll(final String name) {
    return entries.get(name);
  }

  public boolean contains(final String name) {
    return entries.containsKey(name);
  }

  public Parameters set(final String name, final String... values) {
    entries.replaceValues(name, List.of(values));
    return this;
  }

  public java.util.Set<String> names() {
    return entries.keySet();
  }

  /**
   * Puts the values in place of those of the name.
   */
  public Parameters replace(final String name, final String[] values) {
    return set(name, values);
  }

  public Collection<Map.Entry<String, String>> entries() {
    return entries.entries();
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
