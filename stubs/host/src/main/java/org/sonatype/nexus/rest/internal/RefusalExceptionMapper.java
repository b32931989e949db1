/*
 * Stand-in for the host's REST API: a request the code refuses as invalid (IllegalArgumentException) or not
 * supported (UnsupportedOperationException) is answered 400 with the message.
 */
package org.sonatype.nexus.rest.internal;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.sonatype.nexus.rest.ExceptionMapperSupport;
import org.springframework.stereotype.Component;

public final class RefusalExceptionMapper
{
  private RefusalExceptionMapper() {
  }

  private static Response badRequest(final RuntimeException exception) {
    return Response.status(Response.Status.BAD_REQUEST).entity(String.valueOf(exception.getMessage()))
        .type(MediaType.TEXT_PLAIN).build();
  }

  @Component
  @Provider
  public static class InvalidRequest
      extends ExceptionMapperSupport<IllegalArgumentException>
  {
    @Override
    protected Response convert(final IllegalArgumentException exception, final String id) {
      return badRequest(exception);
    }
  }

  @Component
  @Provider
  public static class UnsupportedRequest
      extends ExceptionMapperSupport<UnsupportedOperationException>
  {
    @Override
    protected Response convert(final UnsupportedOperationException exception, final String id) {
      return badRequest(exception);
    }
  }
}
