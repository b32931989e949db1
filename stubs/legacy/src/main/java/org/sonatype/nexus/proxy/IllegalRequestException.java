/*
 * Stand-in for the older host's proxy API: a request the repository can't serve as asked.
 */
package org.sonatype.nexus.proxy;

public class IllegalRequestException
    extends IllegalOperationException
{
  private final ResourceStoreRequest request;

  public IllegalRequestException(final ResourceStoreRequest request, final String message) {
    super(message);
    this.request = request;
  }

  public ResourceStoreRequest getRequest() {
    return request;
  }
}
