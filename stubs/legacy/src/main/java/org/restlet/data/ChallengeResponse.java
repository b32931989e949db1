/*
 * Stand-in for Restlet 1.x (no registry serves it): the credentials a client sent; the
 * identifier is the user name.
 */
package org.restlet.data;

public class ChallengeResponse
{
  private final String identifier;

  public ChallengeResponse(final String identifier) {
    this.identifier = identifier;
  }

  public String getIdentifier() {
    return identifier;
  }
}
