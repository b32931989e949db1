/*
 * Holds the coordinates and grouped attributes of a change's component. attributes(key) hands out
 * views over groups inside one shared map, and getAttributes exposes that same map directly, so a
 * write through either shows in the other.
 */
package com.telralix.nexus.migrationagent.repository;

import com.telralix.nexus.migrationagent.util.NestedAttributesMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The component of a change: its coordinates and attributes by group (format name).
 */
public class ComponentDetail
{
  private String group;

  private String name;

  private String version;

  /**
   * LinkedHashMap keeps the groups in the order they were first made.
   */
  private final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<String, Object>());

  public String getGroup() {
    return group;
  }

  public void setGroup(final String group) {
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public Map<String, Object> getAttributes() {
    return attributes.backing();
  }

  /**
   * The attributes of the group, made when absent.
   */
  public NestedAttributesMap attributes(final String key) {
    // A new key adds an empty group to the attributes even if nothing is then written to it.
    return attributes.child(key);
  }

  @Override
  public String toString() {
    // Attributes are left out of the text.
    return getClass().getSimpleName() + "{group='" + group + "', name='" + name + "', version='" + version + "'}";
  }
}
