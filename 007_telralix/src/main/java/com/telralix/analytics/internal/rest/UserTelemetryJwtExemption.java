/*
 * Registers the user telemetry events path as exempt from JWT refresh, alongside the matching CSRF
 * exemption for the same path.
 */
package com.telralix.analytics.internal.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.security.JwtRefreshExemption;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * JwtRefresh exemption for user telemetry events.
 */
@Component
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
class UserTelemetryJwtExemption
    implements JwtRefreshExemption
{
  @Override
  public String getPath() {
    // Matches the string returned by UserTelemetryExemption.
    return "user-telemetry/events";
  }
}
