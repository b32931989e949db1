/*
 * Mutable holder of a repository's id and name; the accessors store and return both strings
 * unchanged, and toString prints null for an unset one.
 */
package com.telralix.nexus.scm.azure.dto;

/**
 * Azure DevOps REST model of Repository (the fields kept).
 */
public class Repository
{
  private String id;

  private String name;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "Repository[id=" + id + ", name=" + name + "]";
  }
}
