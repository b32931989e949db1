/*
 * Stand-in for the host's HTTP status codes of repository responses.
 */
package org.sonatype.nexus.repository.http;

public final class HttpStatus
{
  public static final int OK = 200;

  public static final int BAD_REQUEST = 400;

  public static final int FORBIDDEN = 403;

  public static final int NOT_FOUND = 404;

  private HttpStatus() {
  }
}
