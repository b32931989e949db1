package com.telralix.nexus.migration.client;

import java.io.IOException;
import java.io.InputStream;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Downloads the content of an item of a repository of the older server from its migration agent.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Singleton
public class RepositoryContentClient
    extends AgentClientSupport
{
  @Inject
  public RepositoryContentClient(@Qualifier("migration") final RestClientFactory clientFactory) {
    super(clientFactory);
  }

  /**
   * The item's bytes; the caller closes the stream.
   */
  public InputStream get(final MigrationAssistant assistant, final String repositoryId, final String path)
      throws IOException
  {
    return stream(assistant, "repository", repositoryId, "content", path);
  }
}
