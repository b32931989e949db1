/*
 * Stand-in for Restlet 1.x (no registry serves it): a protocol a client connector speaks.
 */
package org.restlet.data;

public final class Protocol
{
  public static final Protocol HTTP = new Protocol("http");

  public static final Protocol HTTPS = new Protocol("https");

  private final String schemeName;

  public Protocol(final String schemeName) {
    this.schemeName = schemeName;
  }

  public String getSchemeName() {
    return schemeName;
  }

  @Override
  public String toString() {
    return schemeName;
  }
}
