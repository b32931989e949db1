/*
 * Holds a non-null package id and version and renders them as "id/version", or with a leading
 * slash as a path.
 */
package com.telralix.nexus.repository.nuget;

import com.google.common.base.Preconditions;

/**
 * Additional attributes parsed from Nuget package paths.
 */
public class NugetPackageCoords
{
  private final String id;

  private final String version;

  public NugetPackageCoords(final String id, final String version) {
    this.id = Preconditions.checkNotNull(id);
    this.version = Preconditions.checkNotNull(version);
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append(getId()).append("/").append(getVersion());
    return buff.toString();
  }

  /**
   * Builds on toString, so id "Foo" with version "1.0" gives "/Foo/1.0".
   */
  public String toPath() {
    StringBuilder buff = new StringBuilder();
    buff.append("/").append(this);
    return buff.toString();
  }
}
