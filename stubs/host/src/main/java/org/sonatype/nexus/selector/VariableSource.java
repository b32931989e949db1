/*
 * Stand-in for the host's selector API: named values a content selector is evaluated against.
 */
package org.sonatype.nexus.selector;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class VariableSource
{
  private final Map<String, Object> variables;

  public VariableSource(final Map<String, Object> variables) {
    this.variables = Map.copyOf(variables);
  }

  public Optional<Object> get(final String name) {
    return Optional.ofNullable(variables.get(name));
  }

  public Set<String> getVariableSet() {
    return variables.keySet();
  }
}
