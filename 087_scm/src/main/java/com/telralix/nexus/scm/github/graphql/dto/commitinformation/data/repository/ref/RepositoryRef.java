/*
 * A named ref from the repository data together with its target, both plain properties set through
 * the setters.
 */
package com.telralix.nexus.scm.github.graphql.dto.commitinformation.data.repository.ref;

public class RepositoryRef
{

  private String name;

  private RefTarget target;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RefTarget getTarget() {
    return target;
  }

  public void setTarget(RefTarget target) {
    this.target = target;
  }
}
