/*
 * Stand-in for the host's decorator API: an object that wraps another of the same kind.
 */
package org.sonatype.nexus.common.decorator;

public interface DecoratedObject<T>
{
  T getWrappedObject();
}
