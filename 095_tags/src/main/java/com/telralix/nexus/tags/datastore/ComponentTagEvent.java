/*
 * Shared base for tag association events: it passes the repository id to ContentStoreEvent, and
 * checkNotNull rejects a null component tag at construction with a NullPointerException.
 */
package com.telralix.nexus.tags.datastore;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.repository.content.store.ContentStoreEvent;

public class ComponentTagEvent
    extends ContentStoreEvent
{
  private final ComponentTag componentTag;

  protected ComponentTagEvent(final ComponentTag componentTag, final int repositoryId) {
    super(repositoryId);
    this.componentTag = Preconditions.checkNotNull(componentTag);
  }

  public ComponentTag getComponentTag()
  {
    return this.componentTag;
  }

  @Override
  public String toString() {
    return "ComponentTagEvent{componentTag=" + componentTag + "} " + super.toString();
  }
}
