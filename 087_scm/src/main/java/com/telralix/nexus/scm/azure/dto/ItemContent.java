/*
 * Mutable holder of an item's path and its object id; the accessors store and return both strings
 * unchanged, and each stays null until set.
 */
package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of ItemContent (the fields kept).
 */
public class ItemContent
{
  private String path;

  private String objectId;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(final String objectId) {
    this.objectId = objectId;
  }

  @Override
  public String toString() {
    return "ItemContent[path=" + path + ", objectId=" + objectId + "]";
  }
}
