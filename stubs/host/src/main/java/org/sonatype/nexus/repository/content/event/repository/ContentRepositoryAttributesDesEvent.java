/*
 * Stand-in for the host's content events: the attributes of a content repository changed, as told between nodes
 * (by repository name; local when raised on this node).
 */
package org.sonatype.nexus.repository.content.event.repository;

public class ContentRepositoryAttributesDesEvent
{
  private final String repoName;

  private final boolean local;

  public ContentRepositoryAttributesDesEvent(final String repoName, final boolean local) {
    this.repoName = repoName;
    this.local = local;
  }

  public String getRepoName() {
    return repoName;
  }

  public boolean isLocal() {
    return local;
  }
}
