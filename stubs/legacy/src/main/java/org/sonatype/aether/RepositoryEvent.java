/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): what happened to
 * an artifact during resolution.
 */
package org.sonatype.aether;

import org.sonatype.aether.artifact.Artifact;

public class RepositoryEvent
{
  private final Artifact artifact;

  public RepositoryEvent(final Artifact artifact) {
    this.artifact = artifact;
  }

  public Artifact getArtifact() {
    return artifact;
  }
}
