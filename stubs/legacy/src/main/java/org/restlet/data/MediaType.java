/*
 * Stand-in for Restlet 1.x (no registry serves it): a media type, by its name.
 */
package org.restlet.data;

public class MediaType
{
  private final String name;

  public MediaType(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
