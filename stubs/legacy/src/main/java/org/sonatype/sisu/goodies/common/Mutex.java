/*
 * Stand-in for the older host's goodies library: an object to synchronize on, named so in thread dumps.
 */
package org.sonatype.sisu.goodies.common;

public final class Mutex
{
  @Override
  public String toString() {
    return "Mutex@" + Integer.toHexString(System.identityHashCode(this));
  }
}
