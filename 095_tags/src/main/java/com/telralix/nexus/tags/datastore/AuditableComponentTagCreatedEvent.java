/*
 * Creation event that accepts only an AuditableComponentTag, so ComponentTagAuditor can record it
 * as an association.
 */
package com.telralix.nexus.tags.datastore;

public class AuditableComponentTagCreatedEvent extends ComponentTagCreatedEvent
{
  public AuditableComponentTagCreatedEvent(final AuditableComponentTag componentTag, final int repositoryId) {
    super(componentTag, repositoryId);
  }

  @Override
  public String toString() {
    return "AuditableComponentTagCreatedEvent{} " + super.toString();
  }
}
