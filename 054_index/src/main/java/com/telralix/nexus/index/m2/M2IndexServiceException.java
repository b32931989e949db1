/*
 * Checked exception thrown by the Maven 2 index service when an index cannot be created or
 * metadata cannot be indexed or removed.
 */
package com.telralix.nexus.index.m2;

public class M2IndexServiceException
    extends Exception {

  public M2IndexServiceException(final String message) {
    super(message);
  }

  public M2IndexServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public M2IndexServiceException(final Throwable cause) {
    super(cause);
  }
}
