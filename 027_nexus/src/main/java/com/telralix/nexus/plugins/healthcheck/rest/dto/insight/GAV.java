package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

import java.util.Objects;

/**
 * Maven group, artifact and version of a component.
 */
public class GAV
    extends GA
{
  private String version;

  public GAV() {
  }

  public GAV(final String groupId, final String artifactId, final String version) {
    super(groupId, artifactId);
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  @Override
  public boolean equals(final Object o) {
    return super.equals(o) && Objects.equals(version, ((GAV) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), version);
  }

  @Override
  public String toString() {
    return super.toString() + ":" + version;
  }
}
