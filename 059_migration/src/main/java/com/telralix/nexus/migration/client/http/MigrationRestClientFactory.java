/*
 * A RestClientFactory built over this server's trust store and published under the "migration"
 * qualifier, which is the qualifier every agent client asks for in its constructor.
 */
package com.telralix.nexus.migration.client.http;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.sonatype.nexus.ssl.TrustStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The REST clients of the migration: calls to the older server's migration agent.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("migration")
@Singleton
public class MigrationRestClientFactory
    extends RestClientFactory
{
  /**
   * The trust store is passed on to the base factory as is.
   */
  @Inject
  public MigrationRestClientFactory(final TrustStore trustStore) {
    super(trustStore);
  }
}
