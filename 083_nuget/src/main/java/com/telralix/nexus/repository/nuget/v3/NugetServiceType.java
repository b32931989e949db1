package com.telralix.nexus.repository.nuget.v3;

/**
 * A service of the V3 service index: its type name (with version) and the path this server serves it at.
 */
public class NugetServiceType
{
  private final String type;

  private final String path;

  public NugetServiceType(final String type, final String path) {
    this.type = type;
    this.path = path;
  }

  public String getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return type;
  }
}
