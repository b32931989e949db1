/*
 * Stand-in for the host's HTTP status codes of repository responses.
 */
package org.sonatype.nexus.repository.http;

public final class HttpStatus
{
  public static final int OK = 200;

  private HttpStatus() {
  }
}
