/*
 * Stand-in for the older host's goodies library: closes streams quietly, skipping nulls.
 */
package org.sonatype.sisu.goodies.common.io;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public final class Closer
{
  private Closer() {
  }

  public static void close(final Closeable... closeables) {
    for (Closeable closeable : closeables) {
      if (closeable != null) {
        try {
          closeable.close();
        }
        catch (IOException e) {
          LoggerFactory.getLogger(Closer.class).trace("Failed to close {}", closeable, e);
        }
      }
    }
  }
}
