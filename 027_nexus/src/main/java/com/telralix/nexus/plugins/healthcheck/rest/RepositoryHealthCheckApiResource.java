/*
 * Exposes REST endpoints that turn the health check on or off for one named repository. Both
 * handlers look the repository up through RepositoryManager and reject unknown or non-proxy
 * repositories. They then write the enabled flag through the configuration service before
 * scheduling or stopping that repository's task. Enabling also requires an accepted EULA;
 * disabling does not. Concrete subclasses supply the @Path prefix, and the four collaborators are
 * set once in the constructor and shared by every request.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;

public abstract class RepositoryHealthCheckApiResource implements Resource, RepositoryHealthCheckApiResourceDoc
{
  private final HealthCheckTaskManager healthCheckTaskManager;

  private final RepositoryHealthCheckConfigurationService configService;

  private final EulaService eulaService;

  private final RepositoryManager repositoryManager;

  public RepositoryHealthCheckApiResource(final HealthCheckTaskManager healthCheckTaskManager,
                                          final RepositoryHealthCheckConfigurationService configService,
                                          final EulaService eulaService,
                                          final RepositoryManager repositoryManager)
  {
    // Each collaborator is null-checked here, so a missing dependency fails when the resource is
    // built rather than on the first request.
    this.healthCheckTaskManager = Preconditions.checkNotNull(healthCheckTaskManager);
    this.configService = Preconditions.checkNotNull(configService);
    this.eulaService = Preconditions.checkNotNull(eulaService);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  @POST
  @Path("/{repositoryName}/health-check")
  @RequiresPermissions("nexus:healthcheck:update")
  @RequiresAuthentication
  public void enableRepositoryHealthCheck(@PathParam("repositoryName") final String repositoryName) {
    // An unknown name yields null here, which the next check turns into a 404.
    Repository repository = repositoryManager.get(repositoryName);
    // Existence must be checked first because ensureProxyRepository dereferences the repository
    // without a null check.
    ensureRepositoryExists(repository);
    ensureProxyRepository(repository);
    // Because the EULA check comes after the repository checks, an unknown repository still
    // answers 404 and a hosted one 400 even while the EULA is unaccepted; only a valid proxy
    // reaches the 409.
    ensureEulaIsAccepted();
    // The flag is written before the task is scheduled, so if scheduling throws, the configuration
    // already says enabled.
    configService.setEnabled(repositoryName, Boolean.TRUE);
    healthCheckTaskManager.scheduleTask(repositoryName);
  }

  @Override
  @DELETE
  @Path("/{repositoryName}/health-check")
  @RequiresPermissions("nexus:healthcheck:update")
  @RequiresAuthentication
  public void disableRepositoryHealthCheck(@PathParam("repositoryName") final String repositoryName)
  {
    Repository repository = repositoryManager.get(repositoryName);
    ensureRepositoryExists(repository);
    ensureProxyRepository(repository);
    // No EULA check on this path, so a health check can be switched off whatever the EULA state.
    configService.setEnabled(repositoryName, Boolean.FALSE);
    healthCheckTaskManager.stopTask(repositoryName);
  }

  private void ensureRepositoryExists(Repository repository) {
    if(repository == null){
      // The message is wrapped in literal double quotes so the body is a valid JSON string under
      // the application/json content type.
      throw new WebApplicationMessageException(Response.Status.NOT_FOUND, "\"Repository not found\"", "application/json");
    }
  }

  private void ensureProxyRepository(Repository repository) {
    // Exact match on the type's string value: hosted, group or any other type gives 400.
    if(!repository.getType().getValue().equals("proxy")){
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "\"Repository type is not proxy\"", "application/json");
    }
  }

  private void ensureEulaIsAccepted() {
    if (!eulaService.isEulaAccepted()) {
      // 409 Conflict marks a well-formed request that is blocked by server state rather than by
      // bad input.
      throw new WebApplicationMessageException(Response.Status.CONFLICT, "\"EULA is not accepted\"",
          "application/json");
    }
  }
}
