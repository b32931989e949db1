/*
 * Stand-in for the older host's goodies library: hands out loggers by type or name.
 */
package org.sonatype.sisu.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers
{
  private Loggers() {
  }

  public static Logger getLogger(final Class<?> type) {
    return LoggerFactory.getLogger(type);
  }

  public static Logger getLogger(final String name) {
    return LoggerFactory.getLogger(name);
  }
}
