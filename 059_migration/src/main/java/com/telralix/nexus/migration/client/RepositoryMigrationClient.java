/*
 * Two calls on the agent's "repository-migration" path for one repository id. status reads JSON
 * through getJson, while finish posts to the "finish" sub-path with the assistant's agent access
 * token and trust store choice.
 */
package com.telralix.nexus.migration.client;

import javax.ws.rs.core.GenericType;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.xo.RepositoryMigrationStatusXO;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The migration of one repository on the agent: how far its scan is, and its end (the agent stops recording the
 * repository's changes).
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RepositoryMigrationClient
    extends AgentClientSupport
{
  @Inject
  public RepositoryMigrationClient(@Qualifier("migration") final RestClientFactory clientFactory) {
    super(clientFactory);
  }

  public RepositoryMigrationStatusXO status(final MigrationAssistant assistant, final String repositoryId) {
    return getJson(assistant, new GenericType<RepositoryMigrationStatusXO>() { }, "repository-migration",
        repositoryId);
  }

  /**
   * The POST's response body is not read, since the handler returns null. The call is wrapped in
   * retrying, and an InterruptedException from it reaches the caller as is, unlike the changelog
   * purge, which turns it into an IOException.
   */
  public void finish(final MigrationAssistant assistant, final String repositoryId) throws InterruptedException {
    retrying(() -> call(url(assistant, "repository-migration", repositoryId, "finish"),
        assistant.getAgentAccessToken(), assistant.getUseTrustStore(), "POST", response -> null));
  }
}
