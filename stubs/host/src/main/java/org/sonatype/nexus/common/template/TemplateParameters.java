/*
 * Stand-in for the host's template parameters: the values a template's $name references are replaced by.
 */
package org.sonatype.nexus.common.template;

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

  /**
   * The template with each $name or ${name} of a parameter replaced by its value.
   */
  public String render(final String template) {
    String result = template;
    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
      String value = String.valueOf(entry.getValue());
      result = result.replace("${" + entry.getKey() + "}", value).replace("$" + entry.getKey(), value);
    }
    return result;
  }
}
