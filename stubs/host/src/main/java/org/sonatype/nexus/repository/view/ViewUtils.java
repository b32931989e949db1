/*
 * Stand-in for the host's view helpers: a context made for a sub-request carries the caller's attributes.
 */
package org.sonatype.nexus.repository.view;

public final class ViewUtils
{
  private ViewUtils() {
  }

  public static void copyLocalContextAttributes(final Context source, final Context target) {
    source.getAttributes().backing().forEach((key, value) -> target.getAttributes().set(key, value));
  }
}
