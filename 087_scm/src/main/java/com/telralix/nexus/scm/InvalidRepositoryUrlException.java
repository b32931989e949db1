/*
 * Unchecked exception for rejected repository URLs; catching IllegalArgumentException also catches
 * it.
 */
package com.telralix.nexus.scm;

public class InvalidRepositoryUrlException
    extends IllegalArgumentException
{

  public InvalidRepositoryUrlException(final String message) {
    super(message);
  }

  public InvalidRepositoryUrlException(final String message, final Exception cause) {
    super(message, cause);
  }
}
