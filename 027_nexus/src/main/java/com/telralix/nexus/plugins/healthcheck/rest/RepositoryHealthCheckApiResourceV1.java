/*
 * Publishes the same health-check endpoints under /v1/repositories as a Spring singleton in the
 * cloud, community and pro editions. Unlike the beta resource, it is not hidden from the API
 * documentation. Behaviour is inherited in full, so the beta and v1 paths act identically.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import javax.ws.rs.Path;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Path("/v1/repositories")
public class RepositoryHealthCheckApiResourceV1 extends RepositoryHealthCheckApiResource {
  @Autowired
  public RepositoryHealthCheckApiResourceV1(
      final HealthCheckTaskManager healthCheckTaskManager,
      final RepositoryHealthCheckConfigurationService configService,
      final EulaService eulaService,
      final RepositoryManager repositoryManager) {
    // Null checks on these injected services happen in the superclass constructor.
    super(healthCheckTaskManager, configService, eulaService, repositoryManager);
  }
}
