package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of DiffFileDetails (the fields kept).
 */
public class DiffFileDetails
{
  private String path;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return "DiffFileDetails[path=" + path + "]";
  }
}
