/*
 * Stand-in for the older host's repository API: a request for the item at a path.
 */
package org.sonatype.nexus.proxy;

public class ResourceStoreRequest
{
  private final String requestPath;

  public ResourceStoreRequest(final String requestPath) {
    this.requestPath = requestPath;
  }

  public String getRequestPath() {
    return requestPath;
  }
}
