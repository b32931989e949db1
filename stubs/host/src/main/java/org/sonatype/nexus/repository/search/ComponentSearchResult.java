/*
 * Stand-in for the host's search API: a component found by a search.
 */
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentSearchResult
{
  private String name;

  private String id;

  private String repositoryName;

  private String format;

  private String group;

  private String version;

  private final List<AssetSearchResult> assets = new ArrayList<>();

  private final Map<String, Object> annotations = new HashMap<>();

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(final String group) {
    this.group = group;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public List<AssetSearchResult> getAssets() {
    return assets;
  }

  public Object getAnnotation(final String key) {
    return annotations.get(key);
  }

  public void addAnnotation(final String key, final Object value) {
    annotations.put(key, value);
  }
}
