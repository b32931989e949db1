/*
 * Stand-in for the host's search REST API: a request that needs search criteria came without any (400).
 */
package org.sonatype.nexus.repository.rest;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.sonatype.nexus.rest.WebApplicationMessageException;

public class NoQueryParamException
    extends WebApplicationMessageException
{
  public NoQueryParamException() {
    super(Status.BAD_REQUEST, "\"Search query parameters are required\"", MediaType.APPLICATION_JSON);
  }
}
