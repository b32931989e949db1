/*
 * Stand-in for the host's authorization API: a privilege of a role source.
 */
package org.sonatype.nexus.security.privilege;

/**
 * Holds a privilege's id, name, description and type, plus a mutable string property map that its
 * getter returns as is.
 */
public class Privilege
{
  private String id;

  private String name;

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

  private String type;

  private java.util.Map<String, String> properties = new java.util.HashMap<>();

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public java.util.Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final java.util.Map<String, String> properties) {
    this.properties = properties;
  }

  public String getPrivilegeProperty(final String key) {
    return properties.get(key);
  }

  private String description;

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void addProperty(final String key, final String value) {
    properties.put(key, value);
  }
}
