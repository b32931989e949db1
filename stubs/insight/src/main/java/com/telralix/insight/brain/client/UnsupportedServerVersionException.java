// Stand-in for the policy server's client: the server's version is below the one a call needs.
package com.telralix.insight.brain.client;

import java.io.IOException;

public class UnsupportedServerVersionException
    extends IOException
{
  public UnsupportedServerVersionException(final String message) {
    super(message);
  }
}
