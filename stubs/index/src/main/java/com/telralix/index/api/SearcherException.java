/*
 * Stand-in for the outside RDF index library: an index could not be searched.
 */
package com.telralix.index.api;

public class SearcherException
    extends Exception
{
  public SearcherException(final String message) {
    super(message);
  }

  public SearcherException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public SearcherException(final Throwable cause) {
    super(cause);
  }
}
