/*
 * Registers the user telemetry events path as exempt from CSRF checks, as a prototype bean in the
 * listed editions.
 */
package com.telralix.analytics.internal.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.security.authc.CsrfExemption;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * CSRF exemption for user telemetry events.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
class UserTelemetryExemption
    implements CsrfExemption
{
  @Override
  public String getPath() {
    // Same value as UserTelemetryJwtExemption, so both exemptions name the same path.
    return "user-telemetry/events";
  }
}
