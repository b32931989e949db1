/*
 * Stand-in for the host's proxy handler: GET and HEAD are answered from the repository's proxy facet (404
 * when it has nothing, 503 when the remote fails, the remote's own error when it is to be passed on). The bean a
 * recipe gets when it asks for a plain ProxyHandler (formats' own handlers extend it).
 */
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class ProxyHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    String action = context.getRequest().getAction();
    if (!"GET".equals(action) && !"HEAD".equals(action)) {
      return HttpResponses.methodNotAllowed(action, "GET", "HEAD");
    }
    try {
      Content content = context.getRepository().facet(ProxyFacet.class).get(context);
      return content != null ? buildPayloadResponse(context, content) : buildNotFoundResponse(context);
    }
    catch (BypassHttpErrorException e) {
      return buildHttpErrorResponse(e);
    }
    catch (ProxyServiceException e) {
      log.warn("Remote of {} failed: {}", context.getRepository().getName(), e.getMessage());
      return HttpResponses.serviceUnavailable(e.getMessage());
    }
    catch (IOException e) {
      log.warn("Remote of {} failed: {}", context.getRepository().getName(), e.toString());
      return HttpResponses.badGateway(e.getMessage());
    }
  }

  protected Response buildPayloadResponse(final Context context, final Payload payload) {
    return HttpResponses.ok(payload);
  }

  protected Response buildNotFoundResponse(final Context context) {
    return HttpResponses.notFound();
  }

  protected Response buildHttpErrorResponse(final BypassHttpErrorException exception) {
    // the remote's body framing (length, transfer encoding) is not that of the response made here
    Headers headers = new Headers(exception.getHeaders());
    headers.remove("Content-Length");
    headers.remove("Transfer-Encoding");
    return new Response.Builder().status(Status.failure(exception.getStatusCode(), exception.getReason()))
        .headers(headers).build();
  }
}
