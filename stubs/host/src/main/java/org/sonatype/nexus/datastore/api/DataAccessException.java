/*
 * Stand-in for the host's data store API: a data store operation failed.
 */
package org.sonatype.nexus.datastore.api;

public class DataAccessException
    extends RuntimeException
{
  public DataAccessException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
