/*
 * Unchecked exception that keeps the component name, version and tag and builds its message from
 * them on each getMessage call, so the superclass holds no message.
 */
package com.telralix.nexus.tags.service;

/**
 * Exception thrown when a tag is already associated with a component
 */
public class ComponentTagAlreadyExistsException
    extends RuntimeException
{
  private final String componentName;

  private final String version;

  private final String tag;

  public ComponentTagAlreadyExistsException(final String componentName, final String version, final String tag) {
    this.componentName = componentName;
    this.version = version;
    this.tag = tag;
  }

  @Override
  public String getMessage() {
    return String.format("Component '%s' with version '%s' already associated with tag '%s'", componentName, version, tag);
  }
}
