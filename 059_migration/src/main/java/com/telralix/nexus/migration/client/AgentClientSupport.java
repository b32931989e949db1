package com.telralix.nexus.migration.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.http.ClientRequestMonitor;
import jakarta.inject.Inject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.rest.client.RestClientFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Calls to the older server's migration agent: JSON over HTTP, authorized by the agent's access token header.
 * An answer other than a success fails with the agent's message.
 */
public abstract class AgentClientSupport
    extends ComponentSupport
{
  public static final String ACCESS_TOKEN_HEADER = "X-NX-Migration-Access-Token";

  private final RestClientFactory clientFactory;

  private ClientRequestMonitor requestMonitor;

  protected AgentClientSupport(final RestClientFactory clientFactory) {
    this.clientFactory = checkNotNull(clientFactory);
  }

  @Inject
  public void setRequestMonitor(final ClientRequestMonitor requestMonitor) {
    this.requestMonitor = checkNotNull(requestMonitor);
  }

  protected <T> T getJson(final URI url, final String accessToken, final boolean useTrustStore, final Class<T> type) {
    return call(url, accessToken, useTrustStore, "GET", response -> response.readEntity(type));
  }

  protected <T> T getJson(final MigrationAssistant assistant, final GenericType<T> type, final String... path) {
    return call(url(assistant, path), assistant.getAgentAccessToken(), assistant.getUseTrustStore(), "GET",
        response -> response.readEntity(type));
  }

  protected static URI url(final MigrationAssistant assistant, final String... path) {
    UriBuilder builder = UriBuilder.fromUri(assistant.getAgentUrl());
    for (String segment : path) {
      builder.path(segment);
    }
    return builder.build();
  }

  /**
   * Sends the request and reads the answer; an answer of the server's failure (5xx) fails with a
   * {@link ServerErrorException}, which a retry may mend.
   */
  protected <T> T call(final URI url, final String accessToken, final boolean useTrustStore, final String method,
                       final Function<Response, T> reader)
  {
    Client client = clientFactory.create(RestClientConfiguration.DEFAULTS.withUseTrustStore(useTrustStore));
    try {
      Response response = client.target(url).request(MediaType.APPLICATION_JSON_TYPE, MediaType.WILDCARD_TYPE)
          .header(ACCESS_TOKEN_HEADER, accessToken).method(method);
      try {
        checkStatus(url, response);
        return reader.apply(response);
      }
      finally {
        response.close();
      }
    }
    finally {
      client.close();
    }
  }

  /**
   * The body of the answer as a stream; closing it ends the request.
   */
  protected InputStream stream(final MigrationAssistant assistant, final String... path) throws IOException {
    URI url = url(assistant, path);
    Client client =
        clientFactory.create(RestClientConfiguration.DEFAULTS.withUseTrustStore(assistant.getUseTrustStore()));
    try {
      Response response = client.target(url).request(MediaType.WILDCARD_TYPE)
          .header(ACCESS_TOKEN_HEADER, assistant.getAgentAccessToken()).get();
      checkStatus(url, response);
      return new FilterInputStream(response.readEntity(InputStream.class))
      {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          }
          finally {
            response.close();
            client.close();
          }
        }
      };
    }
    catch (ProcessingException e) {
      client.close();
      throw new IOException("Migration agent " + url + " unreachable: " + e.getMessage(), e);
    }
    catch (RuntimeException e) {
      client.close();
      throw e;
    }
  }

  /**
   * Runs the request until it succeeds, as long as the request monitor lets it try again.
   */
  protected <T> T retrying(final Supplier<T> request) throws InterruptedException {
    while (true) {
      requestMonitor.maybeDelayRequest();
      try {
        T result = request.get();
        requestMonitor.requestSuccessful();
        return result;
      }
      catch (ServerErrorException | ProcessingException e) {
        requestMonitor.requestFailed(e.getMessage());
      }
    }
  }

  private static void checkStatus(final URI url, final Response response) {
    if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
      return;
    }
    String message = "Migration agent " + url + " answered " + response.getStatus();
    String body = response.hasEntity() ? response.readEntity(String.class) : "";
    if (!body.isBlank()) {
      message += ": " + body.trim();
    }
    if (response.getStatusInfo().getFamily() == Response.Status.Family.SERVER_ERROR) {
      throw new ServerErrorException(message, response.getStatus());
    }
    throw new IllegalStateException(message, new WebApplicationException(response.getStatus()));
  }
}
