package com.telralix.nexus.migrationagent.repository;

import com.telralix.nexus.migrationagent.util.NestedAttributesMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The asset (stored file) of a change: its name and attributes by group ("content", "checksum",
 * format name, ...).
 */
public class AssetDetail
{
  private String name;

  private final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<String, Object>());

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Map<String, Object> getAttributes() {
    return attributes.backing();
  }

  /**
   * The attributes of the group, made when absent.
   */
  public NestedAttributesMap attributes(final String key) {
    return attributes.child(key);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{name='" + name + "', attributes=" + attributes + '}';
  }
}
