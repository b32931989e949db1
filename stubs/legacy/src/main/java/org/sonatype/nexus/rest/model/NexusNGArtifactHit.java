/*
 * Stand-in for the older host's REST model: where an artifact was found: the repository and the artifact files there.
 */
package org.sonatype.nexus.rest.model;

import java.util.ArrayList;
import java.util.List;

public class NexusNGArtifactHit
{
  private String repositoryId;

  private final List<NexusNGArtifactLink> artifactLinks = new ArrayList<>();

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public List<NexusNGArtifactLink> getArtifactLinks() {
    return artifactLinks;
  }

  public void addArtifactLink(final NexusNGArtifactLink item) {
    artifactLinks.add(item);
  }
}
