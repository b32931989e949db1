/*
 * Content store event raised with a created component tag and the id of its repository.
 */
package com.telralix.nexus.tags.datastore;

public class ComponentTagCreatedEvent
    extends ComponentTagEvent
{
  public ComponentTagCreatedEvent(final ComponentTag componentTag, final int repositoryId) {
    super(componentTag, repositoryId);
  }

  @Override
  public String toString() {
    return "ComponentTagCreatedEvent{} " + super.toString();
  }
}
