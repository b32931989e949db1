/*
 * Stand-in for the host's decorator helpers.
 */
package org.sonatype.nexus.common.decorator;

import javax.annotation.Nullable;

public final class DecoratorUtils
{
  private DecoratorUtils() {
  }

  /**
   * The object of the given type in the chain of decorators that starts at the given one, or null.
   */
  @Nullable
  public static <T> T getDecoratedEntity(@Nullable final Object decorated, final Class<T> type) {
    Object current = decorated;
    while (current != null) {
      if (type.isInstance(current)) {
        return type.cast(current);
      }
      current = current instanceof DecoratedObject<?> wrapper ? wrapper.getWrappedObject() : null;
    }
    return null;
  }
}
