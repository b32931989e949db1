/*
 * Publishes the shared health-check enable and disable endpoints under /beta/repositories, hidden
 * from the Swagger documentation and marked deprecated. All behaviour comes from
 * RepositoryHealthCheckApiResource. This class only fixes the path and lets Spring build one
 * singleton instance, and only in the cloud, community and pro editions that the conditional
 * annotation enables.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import io.swagger.annotations.Api;

import javax.ws.rs.Path;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Api(hidden = true)
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Path("/beta/repositories")
@Deprecated
public class RepositoryHealthCheckApiResourceBeta extends RepositoryHealthCheckApiResource
{
  @Autowired
  public RepositoryHealthCheckApiResourceBeta(final HealthCheckTaskManager healthCheckTaskManager,
                                              final RepositoryHealthCheckConfigurationService configService,
                                              final EulaService eulaService,
                                              final RepositoryManager repositoryManager)
  {
    // Collaborators are passed on unchanged; the superclass constructor null-checks them.
    super(healthCheckTaskManager, configService, eulaService, repositoryManager);
  }
}
