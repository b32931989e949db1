/*
 * Base for ingesters that read configuration from the migration agent over REST. The REST client
 * factory and migration service arrive through `inject`, so both fields stay null until it has
 * run, and neither `get` variant works before then. Each `get` call builds a new client from the
 * assistant's REST client configuration, creates a proxy for an endpoint interface at the agent
 * URL, and passes the agent access token. It then closes the client in `finally`, so no client
 * outlives a single call.
 */
package com.telralix.nexus.migration.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;

import jakarta.inject.Inject;

import java.util.function.BiFunction;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.sonatype.nexus.security.config.PrivilegeUtils;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class ConfigurationIngesterSupport
    extends ComponentSupport
    implements ConfigurationIngester
{
  protected RestClientFactory clientFactory;

  protected MigrationService migration;

  /**
   * Setter injection rather than constructor injection, which leaves subclasses free to declare
   * their own constructors.
   */
  @Inject
  public void inject(@Qualifier("migration") final RestClientFactory clientFactory,
                     final MigrationService migration)
  {
    this.clientFactory = Preconditions.checkNotNull(clientFactory);
    this.migration = Preconditions.checkNotNull(migration);
  }

  private Client client(final RestClientConfiguration configuration) {
    return clientFactory.create(configuration);
  }

  /**
   * Example: get("ldap") sends GET {agentUrl}/configuration/ldap with the token in the
   * X-NX-Migration-Access-Token header and returns the JSON-mapped result as a plain Object.
   */
  protected Object get(final String type) {
    MigrationAssistant assistant = migration.getAssistant();
    Client client = client(assistant.getRestClientConfiguration());
    try {
      Endpoint<?> endpoint = clientFactory.proxy(Endpoint.class, client, assistant.getAgentUrl());
      return endpoint.get(type, assistant.getAgentAccessToken());
    }
    finally {
      // Runs whether the remote call returns or throws.
      client.close();
    }
  }

  /**
   * Lets a subclass use its own endpoint interface: `producer` receives the proxied endpoint and
   * the access token and returns whatever that endpoint call returns.
   */
  protected <E, R> R get(final Class<E> clazz, final BiFunction<E, String, R> producer) {
    MigrationAssistant assistant = migration.getAssistant();
    Client client = client(assistant.getRestClientConfiguration());
    try {
      E endpoint = clientFactory.proxy(clazz, client, assistant.getAgentUrl());
      return producer.apply(endpoint, assistant.getAgentAccessToken());
    }
    finally {
      client.close();
    }
  }

  @VisibleForTesting
  public String cleanName(final String name) {
    return PrivilegeUtils.cleanName(name);
  }

  /**
   * Declares the REST call used by `get(String)`. The `{type}` path segment and the token header
   * are filled from the method's arguments.
   */
  public interface Endpoint<T> {
    @GET
    @Path("/configuration/{type}")
    @Produces("application/json")
    T get(@PathParam("type") String type, @HeaderParam("X-NX-Migration-Access-Token") String accessToken);
  }
}
