/*
 * A Jackson bean pairing an optional framework name with its dependencies; NON_NULL leaves out a
 * missing targetFramework on output.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The dependencies of a package version for one target framework (none: any framework).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DependencyGroup
{
  private String targetFramework;

  /**
   * Starts as an empty ArrayList, so a group read without a dependencies field writes back an
   * empty list, and callers can add to it directly.
   */
  private List<Dependency> dependencies = new ArrayList<>();

  public String getTargetFramework() {
    return targetFramework;
  }

  public void setTargetFramework(final String targetFramework) {
    this.targetFramework = targetFramework;
  }

  public List<Dependency> getDependencies() {
    return dependencies;
  }

  public void setDependencies(final List<Dependency> dependencies) {
    this.dependencies = dependencies;
  }
}
