/*
 * Content store event that carries a deleted component tag and the id of its repository.
 */
package com.telralix.nexus.tags.datastore;

public class ComponentTagDeletedEvent
    extends ComponentTagEvent
{
  public ComponentTagDeletedEvent(final ComponentTag componentTag, final int repositoryId) {
    super(componentTag, repositoryId);
  }

  @Override
  public String toString() {
    return "ComponentTagDeleteEvent{} " + super.toString();
  }
}
