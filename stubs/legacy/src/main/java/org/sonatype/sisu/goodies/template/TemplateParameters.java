/*
 * Stand-in for the older host's goodies library: the named values a template is rendered with.
 */
package org.sonatype.sisu.goodies.template;

import java.util.HashMap;
import java.util.Map;

public class TemplateParameters
{
  private final Map<String, Object> parameters = new HashMap<>();

  public TemplateParameters set(final String name, final Object value) {
    parameters.put(name, value);
    return this;
  }

  public Map<String, Object> get() {
    return parameters;
  }
}
