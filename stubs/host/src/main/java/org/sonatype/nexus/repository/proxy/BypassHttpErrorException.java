/*
 * Stand-in for the host's proxy API: a remote error that is passed to the client as it is (status, reason,
 * headers).
 */
package org.sonatype.nexus.repository.proxy;

import com.google.common.collect.ListMultimap;

public class BypassHttpErrorException
    extends RuntimeException
{
  private final int statusCode;

  private final String reason;

  private final ListMultimap<String, String> headers;

  public BypassHttpErrorException(final int statusCode, final String reason,
                                  final ListMultimap<String, String> headers)
  {
    super(statusCode + " " + reason);
    this.statusCode = statusCode;
    this.reason = reason;
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReason() {
    return reason;
  }

  public ListMultimap<String, String> getHeaders() {
    return headers;
  }
}
