package com.telralix.nexus.migrationagent.rest;

import com.telralix.nexus.migrationagent.MigrationAgentService;
import com.telralix.nexus.migrationagent.repository.RepositoryMigrationManager;

import javax.inject.Inject;
import javax.ws.rs.core.Response.Status;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

/**
 * Base of the agent's REST resources: callers must present the agent's access token.
 */
public abstract class MigrationAgentResourceSupport
    extends ComponentSupport
{
  @Inject
  private MigrationAgentService migrationAgent;

  @Inject
  protected RepositoryMigrationManager repositoryMigrationManager;

  /**
   * Fails with 503 while the agent is not enabled, with 403 for a missing or wrong token.
   */
  protected void ensureValidAccessToken(final String accessToken) {
    if (!migrationAgent.isEnabled()) {
      throw new WebApplicationMessageException(Status.SERVICE_UNAVAILABLE, "Upgrade agent is not enabled");
    }
    if (accessToken == null || !migrationAgent.isAccessTokenValid(accessToken)) {
      log.warn("Invalid access token presented");
      throw new WebApplicationMessageException(Status.FORBIDDEN, "Invalid access token");
    }
  }
}
