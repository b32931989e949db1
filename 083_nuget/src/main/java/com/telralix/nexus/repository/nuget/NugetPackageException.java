/*
 * Checked exception for package errors, with a message and an optional cause.
 */
package com.telralix.nexus.repository.nuget;

public class NugetPackageException extends Exception
{
  public NugetPackageException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public NugetPackageException(final String message) {
    this(message, null);
  }
}
