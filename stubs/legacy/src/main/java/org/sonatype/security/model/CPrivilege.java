/*
 * Stand-in for the older host's security model: a privilege of a type, with its properties.
 */
package org.sonatype.security.model;

import java.util.ArrayList;
import java.util.List;

public class CPrivilege
{
  private String id;

  private String type;

  private final List<CProperty> properties = new ArrayList<>();

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public List<CProperty> getProperties() {
    return properties;
  }

  private String name;

  private String description;

  private boolean readOnly;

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

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void addProperty(final CProperty property) {
    properties.add(property);
  }
}
