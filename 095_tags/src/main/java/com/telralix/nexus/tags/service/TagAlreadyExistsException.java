package com.telralix.nexus.tags.service;

/**
 * Exception thrown when a tag already exists
 */
public class TagAlreadyExistsException
    extends RuntimeException
{
  private final String name;

  /**
   * The name is used only in the message. A null name prints as "null".
   */
  public TagAlreadyExistsException(final String name) {
    this.name = name;
  }

  @Override
  public String getMessage() {
    return String.format("Tag '%s' already exists", name);
  }
}
