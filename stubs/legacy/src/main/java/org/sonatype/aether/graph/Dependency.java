/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): an artifact in a
 * scope.
 */
package org.sonatype.aether.graph;

import org.sonatype.aether.artifact.Artifact;

public class Dependency
{
  private final Artifact artifact;

  private final String scope;

  private final boolean optional;

  public Dependency(final Artifact artifact, final String scope) {
    this(artifact, scope, false);
  }

  public Dependency(final Artifact artifact, final String scope, final boolean optional) {
    this.artifact = artifact;
    this.scope = scope == null ? "" : scope;
    this.optional = optional;
  }

  public Artifact getArtifact() {
    return artifact;
  }

  public String getScope() {
    return scope;
  }

  public boolean isOptional() {
    return optional;
  }
}
