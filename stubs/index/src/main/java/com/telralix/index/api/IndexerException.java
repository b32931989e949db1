/*
 * Stand-in for the outside RDF index library: an index could not be changed.
 */
package com.telralix.index.api;

public class IndexerException
    extends Exception
{
  public IndexerException(final String message) {
    super(message);
  }

  public IndexerException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public IndexerException(final Throwable cause) {
    super(cause);
  }
}
