/*
 * Stand-in for Restlet 1.x (no registry serves it): a content language, by its tag.
 */
package org.restlet.data;

public final class Language
{
  private final String name;

  public Language(final String name) {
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
