/*
 * Stand-in for the host's data store API: a record with the same key exists.
 */
package org.sonatype.nexus.datastore.api;

public class DuplicateKeyException
    extends DataAccessException
{
  public DuplicateKeyException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
