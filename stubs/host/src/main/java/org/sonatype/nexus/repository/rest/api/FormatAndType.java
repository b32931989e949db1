/*
 * Stand-in for the host's repository REST parameters: the format and type named by a request's path, if any.
 */
package org.sonatype.nexus.repository.rest.api;

import javax.ws.rs.PathParam;

public class FormatAndType
{
  @PathParam("format")
  private String format;

  @PathParam("type")
  private String type;

  public String format() {
    return format;
  }

  public String type() {
    return type;
  }
}
