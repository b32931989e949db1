/*
 * Both reads go through the inherited getJson with the assistant and the path segments. They
 * differ only in the GenericType, which tells the JSON reader what to build: a list for all
 * repositories, or a single detail object for one id.
 */
package com.telralix.nexus.migration.client;

import java.util.List;

import javax.ws.rs.core.GenericType;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.model.RepositoryDetailXO;
import com.telralix.nexus.migration.client.model.RepositorySummaryXO;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads the repositories of the older server from its migration agent: all of them in summary, or one in detail.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RepositoryClient
    extends AgentClientSupport
{
  @Inject
  public RepositoryClient(@Qualifier("migration") final RestClientFactory clientFactory) {
    super(clientFactory);
  }

  /**
   * The list is read under the path "repository". The anonymous GenericType subclass keeps the
   * element type List<RepositorySummaryXO> at runtime, which a plain class literal would lose to
   * erasure.
   */
  public Iterable<RepositorySummaryXO> get(final MigrationAssistant assistant) {
    return getJson(assistant, new GenericType<List<RepositorySummaryXO>>() { }, "repository");
  }

  /**
   * The repository id is added as a further path segment after "repository".
   */
  public RepositoryDetailXO get(final MigrationAssistant assistant, final String repositoryId) {
    return getJson(assistant, new GenericType<RepositoryDetailXO>() { }, "repository", repositoryId);
  }
}
