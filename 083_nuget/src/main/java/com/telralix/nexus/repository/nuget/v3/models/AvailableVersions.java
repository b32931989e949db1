/*
 * A Jackson model whose one list starts empty, so a document without a versions field reads as no
 * versions instead of null.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The versions of a package (PackageBaseAddress index.json), lower case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableVersions
{
  private List<String> versions = new ArrayList<>();

  public List<String> getVersions() {
    return versions;
  }

  public void setVersions(final List<String> versions) {
    this.versions = versions;
  }
}
