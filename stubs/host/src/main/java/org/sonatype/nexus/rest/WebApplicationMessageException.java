/*
 * Stand-in for the host's REST API: a failure answered with a status and a message body of a media type.
 */
package org.sonatype.nexus.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class WebApplicationMessageException
    extends WebApplicationException
{
  public WebApplicationMessageException(final Status status, final Object message, final String mediaType) {
    super(String.valueOf(message), Response.status(status).entity(message).type(mediaType).build());
  }
}
