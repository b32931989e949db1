/*
 * Stand-in for the older host's utilities: results to iterate that hold a resource until closed.
 */
package org.sonatype.nexus.util.io;

public interface AutoClosableIterable<T>
    extends Iterable<T>, AutoCloseable
{
  @Override
  void close();
}
