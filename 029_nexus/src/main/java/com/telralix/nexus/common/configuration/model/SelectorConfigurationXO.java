/*
 * Carries a content selector's name, type, description and string attributes between the stored
 * SelectorConfiguration and its exported form. from copies a configuration into a new object, and
 * toConfiguration builds a new configuration from this one. Both methods copy the attribute map
 * into a new HashMap, so neither side shares its map with the other. Equality and hash cover all
 * four fields.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.selector.SelectorConfiguration;

/**
 * Model for {@link SelectorConfiguration}: a content selector with its attributes.
 */
public class SelectorConfigurationXO
{
  private String name;

  private String type;

  private String description;

  /**
   * Starts empty rather than null. setAttributes stores the caller's map itself, and getAttributes
   * hands out that same live map.
   */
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

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final SelectorConfigurationXO that = (SelectorConfigurationXO) o;
    return Objects.equals(getName(), that.getName()) &&
        Objects.equals(getType(), that.getType()) &&
        Objects.equals(getDescription(), that.getDescription()) &&
        Objects.equals(getAttributes(), that.getAttributes());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), getType(), getDescription(), getAttributes());
  }

  public SelectorConfiguration toConfiguration() {
    SelectorConfiguration configuration = new SelectorConfiguration();
    configuration.setName(getName());
    configuration.setType(getType());
    configuration.setDescription(getDescription());
    // A null attribute map becomes an empty one and any other map is copied, so later edits to
    // this object do not reach the built configuration.
    configuration.setAttributes(getAttributes() == null ? new HashMap<>() : new HashMap<>(getAttributes()));
    return configuration;
  }

  public static SelectorConfigurationXO from(final SelectorConfiguration configuration) {
    SelectorConfigurationXO xo = new SelectorConfigurationXO();
    xo.setName(configuration.getName());
    xo.setType(configuration.getType());
    xo.setDescription(configuration.getDescription());
    xo.setAttributes(new HashMap<>(configuration.getAttributes()));
    return xo;
  }
}
