/*
 * Deletion event that accepts only an AuditableComponentTag, so ComponentTagAuditor can record it
 * as a disassociation.
 */
package com.telralix.nexus.tags.datastore;

public class AuditableComponentTagDeletedEvent extends ComponentTagDeletedEvent {
  public AuditableComponentTagDeletedEvent(final AuditableComponentTag componentTag, final int repositoryId) {
    super(componentTag, repositoryId);
  }

  @Override
  public String toString() {
    return "AuditableComponentTagDeletedEvent{} " + super.toString();
  }
}
