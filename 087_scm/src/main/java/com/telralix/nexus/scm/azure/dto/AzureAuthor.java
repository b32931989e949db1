/*
 * Mutable holder of two names of one author, a display name and a unique name, set and read
 * through plain accessors that neither check nor convert values.
 */
package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of AzureAuthor (the fields kept).
 */
public class AzureAuthor
{
  private String displayName;

  private String uniqueName;

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public void setUniqueName(final String uniqueName) {
    this.uniqueName = uniqueName;
  }

  @Override
  public String toString() {
    // Unset names print as null.
    return "AzureAuthor[displayName=" + displayName + ", uniqueName=" + uniqueName + "]";
  }
}
