/*
 * Stand-in for the Crowd client library (no registry serves it): a password, as sent to the server.
 */
package com.atlassian.crowd.embedded.api;

public class PasswordCredential
{
  private final String credential;

  public PasswordCredential(final String credential) {
    this.credential = credential;
  }

  public String getCredential() {
    return credential;
  }
}
