/*
 * Stand-in for the older host's application context library: argument checks.
 */
package org.sonatype.appcontext.internal;

public class Preconditions
{
  public static <T> T checkNotNull(final T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
