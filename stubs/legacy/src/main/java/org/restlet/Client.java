/*
 * Stand-in for Restlet 1.x (no registry serves it): a client connector making HTTP calls (here
 * through the JDK's HTTP client).
 */
package org.restlet;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

public class Client
{
  private final Protocol protocol;

  private final HttpClient httpClient = HttpClient.newHttpClient();

  public Client(final Protocol protocol) {
    this.protocol = protocol;
  }

  public Protocol getProtocol() {
    return protocol;
  }

  public Response post(final Reference resourceRef, final Representation entity) {
    return call(Method.POST, resourceRef, entity, null);
  }

  /**
   * Sends only the method, the target URI and an Accept header of the media type names without
   * their qualities; the credentials and agent are not sent, whereas a Restlet client connector
   * also writes them as headers.
   */
  public Response handle(final Request request) {
    String accept = null;
    for (Preference<MediaType> preference : request.getClientInfo().getAcceptedMediaTypes()) {
      accept = accept == null ? preference.getMetadata().getName() : accept + ", " + preference.getMetadata().getName();
    }
    return call(request.getMethod() == null ? Method.GET : request.getMethod(), request.getResourceRef(), null, accept);
  }

  /**
   * A failed connection answers 1001 (connector error), as Restlet does.
   */
  private Response call(final Method method, final Reference resourceRef, final Representation entity,
                        final String accept)
  {
    Response response = new Response();
    try {
      HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(resourceRef.getTargetRef().toString()));
      String body = entity == null ? null : entity.getText();
      builder.method(method.getName(), body == null ? HttpRequest.BodyPublishers.noBody()
          : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
      if (entity != null && entity.getMediaType() != null) {
        builder.header("Content-Type", entity.getMediaType().getName());
      }
      if (accept != null) {
        builder.header("Accept", accept);
      }
      HttpResponse<String> answer = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
      response.setStatus(new Status(answer.statusCode()));
      // An empty body leaves no entity, and answer headers other than Content-Type are not kept.
      if (!answer.body().isEmpty()) {
        MediaType type = answer.headers().firstValue("Content-Type").map(MediaType::valueOf).orElse(null);
        response.setEntity(new StringRepresentation(answer.body(), type));
      }
    }
    catch (IOException e) {
      response.setStatus(new Status(1001), e.getMessage());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      response.setStatus(new Status(1001), e.getMessage());
    }
    return response;
  }
}
