/*
 * Event that carries a non-null Tag and uses the tag's name as the event name.
 */
package com.telralix.nexus.tags.datastore;

import com.telralix.nexus.tags.Tag;
import com.telralix.nexus.tags.TagEvent;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Tag created event.
 */
public class TagCreatedEvent
    implements TagEvent
{
  private final Tag tag;

  public TagCreatedEvent(final Tag tag) {
    this.tag = checkNotNull(tag);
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
    // super is Object here, so this adds the class-name@hash form, and the tag itself is left out
    // of the text.
    return "TagCreatedEvent{} " + super.toString();
  }
}
