/*
 * Stand-in for the host's view API: HTTP headers, names without case.
 */
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

public class Headers
{
  private final ListMultimap<String, String> entries =
      Multimaps.newListMultimap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER), ArrayList::new);

  public Headers() {
  }

  public Headers(final ListMultimap<String, String> headers) {
    entries.putAll(headers);
  }

  @Nullable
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

  public Headers set(final String name, final String... values) {
    entries.replaceValues(name, List.of(values));
    return this;
  }

  public Headers set(final String name, final Collection<String> values) {
    entries.replaceValues(name, values);
    return this;
  }

  public Headers remove(final String name) {
    entries.removeAll(name);
    return this;
  }

  public Collection<Map.Entry<String, String>> entries() {
    return entries.entries();
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
