/*
 * Stand-in for the host's content store: a repository's row in its format's content tables.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.HashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class ContentRepositoryData
{
  private Integer repositoryId;

  private String configRepositoryId;

  private NestedAttributesMap attributes = new NestedAttributesMap("attributes", new HashMap<>());

  public Integer getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final Integer repositoryId) {
    this.repositoryId = repositoryId;
  }

  public String getConfigRepositoryId() {
    return configRepositoryId;
  }

  public void setConfigRepositoryId(final String configRepositoryId) {
    this.configRepositoryId = configRepositoryId;
  }

  public NestedAttributesMap getAttributes() {
    return attributes;
  }

  public void setAttributes(final NestedAttributesMap attributes) {
    this.attributes = attributes;
  }
}
