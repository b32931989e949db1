package com.telralix.nexus.migration.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.UriBuilder;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The changelog the migration agent keeps of the repositories being migrated: read page by page, or purged.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RepositoryChangelogClient
    extends AgentClientSupport
{
  private static final GenericType<List<ChangeEntryXO>> ENTRIES = new GenericType<>() { };

  @Inject
  public RepositoryChangelogClient(@Qualifier("migration") final RestClientFactory clientFactory) {
    super(clientFactory);
  }

  public ChangelogConnection get(final MigrationAssistant assistant) {
    return new ChangelogConnection(assistant);
  }

  /**
   * The changelog of the assistant's agent.
   */
  public class ChangelogConnection
      implements Closeable
  {
    private final MigrationAssistant assistant;

    private ChangelogConnection(final MigrationAssistant assistant) {
      this.assistant = assistant;
    }

    /**
     * Up to limit entries recorded after the entry of the given id (from the first without one).
     */
    public List<ChangeEntryXO> get(@Nullable final String after, final int limit) {
      UriBuilder url = UriBuilder.fromUri(url(assistant, "repository-changelog")).queryParam("limit", limit);
      if (after != null) {
        url.queryParam("after", after);
      }
      return call(url.build(), assistant.getAgentAccessToken(), assistant.getUseTrustStore(), "GET",
          response -> response.readEntity(ENTRIES));
    }

    /**
     * Drops the whole changelog on the agent.
     */
    public void purge() throws IOException {
      try {
        retrying(() -> call(url(assistant, "repository-changelog"), assistant.getAgentAccessToken(),
            assistant.getUseTrustStore(), "DELETE", response -> null));
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("Changelog purge interrupted", e);
      }
    }

    @Override
    public void close() {
      // each request opens and closes its own client
    }
  }
}
