/*
 * Stand-in for the host's paging helpers: the page size of a browse.
 */
package org.sonatype.nexus.common.entity;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class Continuations
{
  public static final int BROWSE_LIMIT = 1000;

  private Continuations() {
  }

  /**
   * The elements of every page the browse function gives (limit, token of the page before; null first).
   */
  /**
   * Every element of the pages, browsed anew each time it is iterated.
   */
  public static <E> Iterable<E> iterableOf(final BiFunction<Integer, String, Continuation<E>> browse) {
    return () -> streamOf(browse).iterator();
  }

  public static <E> Stream<E> streamOf(final BiFunction<Integer, String, Continuation<E>> browse) {
    Iterator<E> elements = new Iterator<>()
    {
      private Continuation<E> page = browse.apply(BROWSE_LIMIT, null);

      private Iterator<E> current = page.iterator();

      @Override
      public boolean hasNext() {
        while (!current.hasNext() && page.size() >= BROWSE_LIMIT) {
          page = browse.apply(BROWSE_LIMIT, page.nextContinuationToken());
          current = page.iterator();
        }
        return current.hasNext();
      }

      @Override
      public E next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return current.next();
      }
    };
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(elements, 0), false);
  }
}
