package com.telralix.nexus.common.configuration.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.security.config.CPrivilege;

/**
 * Model for {@link CPrivilege}: a privilege of a type with its properties.
 */
public class PrivilegeConfigurationXO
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

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final PrivilegeConfigurationXO that = (PrivilegeConfigurationXO) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(getName(), that.getName()) &&
        Objects.equals(getDescription(), that.getDescription()) &&
        Objects.equals(getType(), that.getType()) &&
        Objects.equals(getProperties(), that.getProperties());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getName(), getDescription(), getType(), getProperties());
  }

  public CPrivilege toConfiguration() {
    CPrivilege privilege = new CPrivilege();
    privilege.setId(getId());
    privilege.setName(getName());
    privilege.setDescription(getDescription());
    privilege.setType(getType());
    privilege.setProperties(getProperties() == null ? new HashMap<>() : new HashMap<>(getProperties()));
    return privilege;
  }

  public static PrivilegeConfigurationXO from(final CPrivilege privilege) {
    PrivilegeConfigurationXO xo = new PrivilegeConfigurationXO();
    xo.setId(privilege.getId());
    xo.setName(privilege.getName());
    xo.setDescription(privilege.getDescription());
    xo.setType(privilege.getType());
    xo.setProperties(new HashMap<>(privilege.getProperties()));
    return xo;
  }
}
