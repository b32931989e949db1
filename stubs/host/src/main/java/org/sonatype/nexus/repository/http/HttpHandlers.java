/*
 * Stand-in for the host's HTTP handlers of repositories.
 */
package org.sonatype.nexus.repository.http;

import org.sonatype.nexus.repository.view.Handler;

public final class HttpHandlers
{
  private HttpHandlers() {
  }

  public static Handler notFound() {
    return context -> HttpResponses.notFound();
  }

  public static Handler badRequest() {
    return context -> HttpResponses.badRequest();
  }
}
