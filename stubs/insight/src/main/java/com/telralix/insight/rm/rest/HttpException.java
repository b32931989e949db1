// Stand-in for the policy server's REST client: the server answered with an error status.
package com.telralix.insight.rm.rest;

import java.io.IOException;

public class HttpException
    extends IOException
{
  private final int statusCode;

  public HttpException(final int statusCode, final String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatus() {
    return statusCode;
  }
}
