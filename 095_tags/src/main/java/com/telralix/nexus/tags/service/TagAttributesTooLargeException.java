/*
 * Unchecked exception that keeps the byte limit the tag attributes exceeded and puts it into its
 * message.
 */
package com.telralix.nexus.tags.service;

public class TagAttributesTooLargeException
    extends RuntimeException
{
  private final int maxJsonAttributesSize;

  public TagAttributesTooLargeException(final int maxJsonAttributesSize) {
    this.maxJsonAttributesSize = maxJsonAttributesSize;
  }

  @Override
  public String getMessage() {
    return String.format("Attributes for tag exceeded maximum size of '%d' bytes", maxJsonAttributesSize);
  }
}
