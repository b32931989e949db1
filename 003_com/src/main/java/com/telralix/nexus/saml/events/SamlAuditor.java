/*
 * Turns SAML configuration-change events from the event bus into audit records in the SamlRealm
 * domain, each holding the five mapped attribute names. The constructor registers a type label for
 * the event class, and the handler reads that label back when it builds each record.
 */
package com.telralix.nexus.saml.events;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditorSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class SamlAuditor
    extends AuditorSupport
    implements EventAware
{
  public static final String DOMAIN = "SamlRealm";

  public SamlAuditor() {
    // Maps SamlConfigurationChangedEvent to the label "configChanged", which type(...) in the
    // handler then supplies for the record.
    registerType(SamlConfigurationChangedEvent.class, "configChanged");
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final SamlConfigurationChangedEvent event) {
    SamlConfigurationDTO samlConfiguration = event.getSamlConfiguration();
    // Events built with the no-argument constructor carry no configuration and produce no record,
    // and nothing is recorded while auditing is off.
    if (isRecording() && samlConfiguration != null) {
      AuditData data = new AuditData();
      data.setDomain(DOMAIN);
      data.setType(type(event.getClass()));

      Map<String, Object> attributes = data.getAttributes();
      attributes.put("User name", samlConfiguration.getUsernameAttributeName());
      attributes.put("First name", samlConfiguration.getFirstNameAttributeName());
      attributes.put("Last name", samlConfiguration.getLastNameAttributeName());
      attributes.put("Email", samlConfiguration.getEmailAttributeName());
      attributes.put("Roles/Groups", samlConfiguration.getGroupsAttributeName());

      record(data);
    }
  }
}
