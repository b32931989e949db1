/*
 * Stand-in for the host's content selector model: a named selector of a type (for example "csel") with its
 * attributes (for example "expression").
 */
package org.sonatype.nexus.selector;

import java.util.HashMap;
import java.util.Map;

public class SelectorConfiguration
{
  private String name;

  private String type;

  private String description;

  private Map<String, String> attributes = new HashMap<>();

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

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, String> attributes) {
    this.attributes = attributes;
  }

  /**
   * Whether the selector's expression looks at component coordinates (coordinate.* terms).
   */
  public boolean hasCoordinates() {
    String expression = attributes.get("expression");
    return expression != null && expression.contains("coordinate.");
  }
}
