/*
 * Stand-in for the host's REST API: a response carrying a status, a message and data, as JSON.
 */
package org.sonatype.nexus.rest;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class SimpleApiResponse
{
  private final int status;

  private final String message;

  private final Map<String, Object> data;

  private SimpleApiResponse(final int status, final String message, final Map<String, Object> data) {
    this.status = status;
    this.message = message;
    this.data = data;
  }

  public static Response ok(final String message, final Map<String, Object> data) {
    return Response.ok(new SimpleApiResponse(Status.OK.getStatusCode(), message, data), MediaType.APPLICATION_JSON)
        .build();
  }

  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public Map<String, Object> getData() {
    return data;
  }
}
