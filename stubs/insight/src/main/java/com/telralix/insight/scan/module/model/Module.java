// Stand-in for the scanner's module descriptor model (outside scanner library): a module with artifacts and
// dependencies.
package com.telralix.insight.scan.module.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Module
{
  private String formatVersion;

  private String pathname;

  private String id;

  private String idKind;

  private String parentId;

  private Properties properties;

  private List<Artifact> artifacts = new ArrayList<>();

  private List<Dependency> dependencies = new ArrayList<>();

  public String getFormatVersion() {
    return formatVersion;
  }

  public void setFormatVersion(final String formatVersion) {
    this.formatVersion = formatVersion;
  }

  public String getPathname() {
    return pathname;
  }

  public void setPathname(final String pathname) {
    this.pathname = pathname;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getIdKind() {
    return idKind;
  }

  public void setIdKind(final String idKind) {
    this.idKind = idKind;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(final String parentId) {
    this.parentId = parentId;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(final Properties properties) {
    this.properties = properties;
  }

  public List<Artifact> getArtifacts() {
    return artifacts;
  }

  public List<Dependency> getDependencies() {
    return dependencies;
  }
}
