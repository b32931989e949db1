/*
 * Subscribes to auditable tag create and delete events and, while recording is enabled, turns each
 * one into an AuditData record in the repository.component.tag domain. The constructor maps each
 * event class to its audit type name, and the handlers look that name up through
 * type(event.getClass()).
 */
package com.telralix.nexus.tags.datastore;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditorSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class ComponentTagAuditor
    extends AuditorSupport
    implements EventAware
{
  public static final String DOMAIN = "repository.component.tag";

  @Inject
  public ComponentTagAuditor() {
    registerType(AuditableComponentTagCreatedEvent.class, "associated");
    registerType(AuditableComponentTagDeletedEvent.class, "disassociated");
  }

  @AllowConcurrentEvents
  @Subscribe
  public void on(final AuditableComponentTagCreatedEvent event)
  {
    if (isRecording()) {
      recordAuditableEvent(event, type(event.getClass()));
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void on(final AuditableComponentTagDeletedEvent event)
  {
    if (isRecording()) {
      recordAuditableEvent(event, type(event.getClass()));
    }
  }

  /**
   * The instanceof check always passes for the two subscribed events, because their constructors
   * take an AuditableComponentTag; a plain ComponentTag would be skipped with no record.
   */
  private void recordAuditableEvent(final ComponentTagEvent event, final String eventType) {
    final ComponentTag componentTag;
    if ((componentTag = event.getComponentTag()) instanceof AuditableComponentTag) {
      AuditableComponentTag auditableComponentTag = (AuditableComponentTag) componentTag;

      // An event whose repository can't be resolved is still recorded, with the repository name
      // "Unknown".
      final String repositoryName = event.getRepository().map(Repository::getName).orElse("Unknown");
      final AuditData data = new AuditData();
      data.setDomain(DOMAIN);
      data.setType(eventType);
      // The component name serves both as the record's context and as the component.name
      // attribute.
      data.setContext(auditableComponentTag.getComponentName());

      Map<String, Object> attributes = data.getAttributes();
      attributes.put("repository.name", repositoryName);
      attributes.put("component.name", auditableComponentTag.getComponentName());
      attributes.put("component.namespace", auditableComponentTag.getComponentNamespace());
      attributes.put("component.version", auditableComponentTag.getComponentVersion());

      attributes.put("tag.name", auditableComponentTag.getTagName());

      record(data);
    }
  }
}
