/*
 * Stand-in for the host's REST API: answers a ValidationErrorsException with 400 and the errors as JSON.
 */
package org.sonatype.nexus.rest;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
public class ValidationErrorsExceptionMapper
    extends ExceptionMapperSupport<ValidationErrorsException>
{
  @Override
  protected Response convert(final ValidationErrorsException exception, final String id) {
    return Response.status(Response.Status.BAD_REQUEST).entity(exception.getErrors())
        .type(MediaType.APPLICATION_JSON).build();
  }
}
