/*
 * Stand-in for the host's goodies library: logger lookup.
 */
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers
{
  private Loggers() {
  }

  public static Logger getLogger(final Object obj) {
    return LoggerFactory.getLogger(obj instanceof Class<?> type ? type : obj.getClass());
  }

  public static Logger getLogger(final String name) {
    return LoggerFactory.getLogger(name);
  }
}
