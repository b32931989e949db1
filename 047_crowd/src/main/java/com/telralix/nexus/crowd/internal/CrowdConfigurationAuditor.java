/*
 * Listens on the event bus for Crowd configuration changes and, while auditing is recording,
 * records one entry per change in domain security.crowd, with type changed and context system. The
 * attributes carry the application name, the server URL under serverUrl, and the timeout and
 * trust-store flag as strings; the password is not among them. Concurrent events are allowed, and
 * each call builds its own AuditData.
 */
package com.telralix.nexus.crowd.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.CrowdConfiguration;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditorSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.springframework.stereotype.Component;

/**
 * Auditor for Crowd capability configuration changes.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true)
public class CrowdConfigurationAuditor
    extends AuditorSupport
    implements EventAware
{
  public static final String DOMAIN = "security.crowd";

  @Subscribe
  @AllowConcurrentEvents
  public void on(final CrowdConfigurationChangedEvent event) {
    if (isRecording()) {
      CrowdConfiguration configuration = event.getConfiguration();

      AuditData data = new AuditData();
      data.setDomain(DOMAIN);
      data.setType("changed");
      data.setContext("system");

      Map<String, Object> attributes = data.getAttributes();
      attributes.put(CrowdConfiguration.APPLICATION_NAME, configuration.getApplicationName());
      attributes.put("serverUrl", configuration.getCrowdServerUrl());
      attributes.put(CrowdConfiguration.HTTP_TIMEOUT, string(configuration.getHttpTimeout()));
      attributes.put(CrowdConfiguration.USE_TRUST_STORE, string(configuration.getUseTrustStore()));

      record(data);
    }
  }
}
