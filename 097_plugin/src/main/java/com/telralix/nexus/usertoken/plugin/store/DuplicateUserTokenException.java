package com.telralix.nexus.usertoken.plugin.store;

/**
 * The user has a user token already.
 */
public class DuplicateUserTokenException
    extends Exception
{
  public DuplicateUserTokenException(final String principals) {
    super("User token exists for: " + principals);
  }
}
