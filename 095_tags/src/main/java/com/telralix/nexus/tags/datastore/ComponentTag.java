/*
 * Row model that links a component id to a tag id with a creation time, and is paged by its own
 * id.
 */
package com.telralix.nexus.tags.datastore;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.entity.ContinuationAware;

public class ComponentTag
    implements ContinuationAware
{
  Integer componentTagId;

  private int componentId;

  private int tagId;

  private OffsetDateTime created;

  public Integer getId() {
    return componentTagId;
  }

  public void setId(final Integer componentTagId) {
    this.componentTagId = componentTagId;
  }

  public int getComponentId() {
    return componentId;
  }

  public void setComponentId(final int componentId) {
    this.componentId = componentId;
  }

  public int getTagId() {
    return tagId;
  }

  public void setTagId(final int tagId) {
    this.tagId = tagId;
  }

  public OffsetDateTime getCreated() {
    return created;
  }

  public void setCreated(final OffsetDateTime created) {
    this.created = created;
  }

  @Override
  public String nextContinuationToken() {
    // The token is the id written in decimal, so id 42 gives "42", which is the form
    // browseComponentTags takes as its continuation token.
    return Integer.toString(componentTagId);
  }
}
