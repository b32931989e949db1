/*
 * Stand-in for the host's selector API: collects the variables of a source.
 */
package org.sonatype.nexus.selector;

import java.util.LinkedHashMap;
import java.util.Map;

public class VariableSourceBuilder
{
  private final Map<String, Object> variables = new LinkedHashMap<>();

  public VariableSourceBuilder addVariable(final String name, final Object value) {
    if (value != null) {
      variables.put(name, value);
    }
    return this;
  }

  public VariableSource build() {
    return new VariableSource(variables);
  }
}
