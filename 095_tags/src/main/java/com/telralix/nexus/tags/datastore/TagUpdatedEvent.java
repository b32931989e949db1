/*
 * Event wrapping a tag that was updated, exposing the tag and, through it, its current name.
 */
package com.telralix.nexus.tags.datastore;

import com.google.common.base.Preconditions;
import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagEvent;

public class TagUpdatedEvent
    implements TagEvent
{
  private final Tag tag;

  public TagUpdatedEvent(final Tag tag) {
    // Null is rejected at construction with NullPointerException, so getName never dereferences a
    // null tag.
    this.tag = Preconditions.checkNotNull(tag);
  }

  @Override
  public String getName() {
    return tag.name();
  }

  @Override
  public Tag getTag() {
    return tag;
  }

  @Override
  public String toString() {
    return "TagUpdateEvent{} " + super.toString();
  }
}
