package com.telralix.nexus.migration.client;

import java.net.URI;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.rest.client.RestClientFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Calls to the older server's migration agent: JSON over HTTP, authorized by the agent's access token header.
 */
public abstract class AgentClientSupport
    extends ComponentSupport
{
  public static final String ACCESS_TOKEN_HEADER = "X-NX-Migration-Access-Token";

  private final RestClientFactory clientFactory;

  protected AgentClientSupport(final RestClientFactory clientFactory) {
    this.clientFactory = checkNotNull(clientFactory);
  }

  protected <T> T getJson(final URI url, final String accessToken, final boolean useTrustStore, final Class<T> type) {
    Client client = clientFactory.create(RestClientConfiguration.DEFAULTS.withUseTrustStore(useTrustStore));
    try {
      return client.target(url).request(MediaType.APPLICATION_JSON).header(ACCESS_TOKEN_HEADER, accessToken).get(type);
    }
    catch (WebApplicationException e) {
      throw new IllegalStateException("Migration agent " + url + " answered " + e.getResponse().getStatus(), e);
    }
    finally {
      client.close();
    }
  }
}
