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

  /**
   * A failure answered with the status and a plain text message.
   */
  public WebApplicationMessageException(final Status status, final String message) {
    this(status, message, javax.ws.rs.core.MediaType.TEXT_PLAIN);
  }

  public WebApplicationMessageException(final int status, final Object message, final String mediaType) {
    super(String.valueOf(message), Response.status(status).entity(message).type(mediaType).build());
  }

  /**
   * A failure of what the id names (kept in the exception's message), answered with the message body.
   */
  public WebApplicationMessageException(
      final Status status,
      final String id,
      final Object message,
      final String mediaType)
  {
    super(id + ": " + message, Response.status(status).entity(message).type(mediaType).build());
  }

  public WebApplicationMessageException(final int status, final String id, final Object message, final String mediaType) {
    super(id + ": " + message, Response.status(status).entity(message).type(mediaType).build());
  }
}
