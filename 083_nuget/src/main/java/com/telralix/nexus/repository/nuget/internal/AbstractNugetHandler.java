/*
 * Base of handlers that answer with XML. Subclasses implement doHandle, and handle wraps it so
 * that an IllegalArgumentException becomes a 400 response carrying an OData error document built
 * from the exception's message. Subclasses build their replies with xmlPayload or xmlErrorMessage,
 * and use getRepositoryBase for the address their content links to.
 */
package com.telralix.nexus.repository.nuget.internal;

import javax.annotation.Nonnull;

import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Base of the NuGet V2 handlers: answers in OData XML, a bad request (IllegalArgumentException) as a 400 error
 * document.
 */
public abstract class AbstractNugetHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    try {
      return doHandle(context);
    }
    catch (IllegalArgumentException e) {
      // Only IllegalArgumentException is caught, and it is logged at debug level; any other
      // exception goes on to the caller.
      log.debug("Bad NuGet request {}: {}", context.getRequest().getPath(), e.getMessage());
      return xmlErrorMessage(HttpStatus.BAD_REQUEST, e.getMessage());
    }
  }

  protected abstract Response doHandle(Context context) throws Exception;

  protected Response xmlPayload(final int code, final String content) {
    // The status counts as a success below 400: 200 and 302 succeed, while 404 fails. No status
    // message is set.
    return new Response.Builder()
        .status(new Status(code < 400, code, null))
        .payload(new StringPayload(content, "application/xml"))
        .build();
  }

  protected Response xmlErrorMessage(final int code, final String message) {
    return new Response.Builder()
        .status(Status.failure(code, message))
        .payload(new StringPayload(ODataFeedUtils.error(code, message), "application/xml"))
        .build();
  }

  /**
   * The address feeds link to: that of the group the request came through, else of this repository.
   */
  protected String getRepositoryBase(final Context context) {
    NugetRepositoryBaseUrlSource source = context.getRequest().getAttributes().get(NugetRepositoryBaseUrlSource.class);
    // A NugetRepositoryBaseUrlSource set in the request attributes decides the address; without
    // one, this repository's own URL is used.
    return source != null ? source.get(context) : context.getRepository().getUrl();
  }
}
