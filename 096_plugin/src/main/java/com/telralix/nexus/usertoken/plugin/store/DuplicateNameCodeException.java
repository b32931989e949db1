package com.telralix.nexus.usertoken.plugin.store;

/**
 * Thrown if a record add fails because its name-code is a duplicate to what is
 * already in the store.
 *
 */
public class DuplicateNameCodeException
    extends Exception
{
  /**
   * The name-code is put in the message so the clashing value is visible.
   */
  public DuplicateNameCodeException(final String nameCode) {
    super("Duplicate name-code: " + nameCode);
  }
}
