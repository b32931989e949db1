package com.telralix.nexus.tags.api;

import java.util.Set;

import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.sonatype.nexus.repository.rest.api.DecoratedComponentXO;

/**
 * The REST form of a component with the names of its tags.
 */
public class TagComponentXO
    extends DecoratedComponentXO
{
  private Set<String> tags;

  public TagComponentXO(final ComponentXO componentXO) {
    super(componentXO);
  }

  public Set<String> getTags() {
    return tags;
  }

  public void setTags(final Set<String> tags) {
    this.tags = tags;
  }
}
