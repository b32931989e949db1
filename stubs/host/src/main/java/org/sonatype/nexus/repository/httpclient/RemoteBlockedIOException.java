/*
 * Stand-in for the host's proxy HTTP client: the remote of a proxy is blocked, so nothing is asked of it.
 */
package org.sonatype.nexus.repository.httpclient;

import java.io.IOException;

public class RemoteBlockedIOException
    extends IOException
{
  public RemoteBlockedIOException(final String message) {
    super(message);
  }
}
