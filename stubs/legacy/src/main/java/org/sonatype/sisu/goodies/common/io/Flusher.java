/*
 * Stand-in for the older host's goodies library: flushes streams quietly, skipping nulls.
 */
package org.sonatype.sisu.goodies.common.io;

import java.io.Flushable;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public final class Flusher
{
  private Flusher() {
  }

  public static void flush(final Flushable... flushables) {
    for (Flushable flushable : flushables) {
      if (flushable != null) {
        try {
          flushable.flush();
        }
        catch (IOException e) {
          LoggerFactory.getLogger(Flusher.class).trace("Failed to flush {}", flushable, e);
        }
      }
    }
  }
}
