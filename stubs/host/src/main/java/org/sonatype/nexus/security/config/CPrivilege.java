/*
 * Stand-in for the host's security model: a privilege, of a type with its properties (for example type
 * "wildcard" with property "pattern").
 */
package org.sonatype.nexus.security.config;

import java.util.HashMap;
import java.util.Map;

public class CPrivilege
{
  private String id;

  private String name;

  private String description;

  private String type;

  private Map<String, String> properties = new HashMap<>();

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final Map<String, String> properties) {
    this.properties = properties;
  }

  public String getProperty(final String key) {
    return properties == null ? null : properties.get(key);
  }
}
