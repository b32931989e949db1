/*
 * Exposes an internal UI PUT endpoint that accepts the health check EULA through EulaService.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Endpoint to accept the health check EULA.
 */
@Component
@Scope("singleton")
@Path("/internal/ui/healthcheck/eula")
public class HealthCheckEulaResource
  implements Resource
{
  
  private final EulaService eulaService;

  @Autowired
  public HealthCheckEulaResource(final EulaService eulaService)
  {
    this.eulaService = Preconditions.checkNotNull(eulaService);
  }
  
  /**
   * Only authentication is checked, with no specific privilege, and the call returns no body.
   */
  @PUT
  @RequiresAuthentication
  public void acceptEula()
  {
    eulaService.acceptEula();
  }
}
