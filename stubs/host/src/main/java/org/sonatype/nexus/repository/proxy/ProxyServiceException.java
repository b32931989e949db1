/*
 * Stand-in for the host's proxy API: the remote could not serve a request.
 */
package org.sonatype.nexus.repository.proxy;

public class ProxyServiceException
    extends RuntimeException
{
  public ProxyServiceException(final String message) {
    super(message);
  }
}
