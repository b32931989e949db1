/*
 * Stand-in for the older host's logging helpers: a log level usable as a value.
 */
package org.sonatype.gossip;

import org.slf4j.Logger;

public enum Level
{
  TRACE, DEBUG, INFO, WARN, ERROR;

  public boolean isEnabled(final Logger logger) {
    switch (this) {
      case TRACE:
        return logger.isTraceEnabled();
      case DEBUG:
        return logger.isDebugEnabled();
      case INFO:
        return logger.isInfoEnabled();
      case WARN:
        return logger.isWarnEnabled();
      default:
        return logger.isErrorEnabled();
    }
  }

  public void log(final Logger logger, final String format, final Object... args) {
    switch (this) {
      case TRACE:
        logger.trace(format, args);
        break;
      case DEBUG:
        logger.debug(format, args);
        break;
      case INFO:
        logger.info(format, args);
        break;
      case WARN:
        logger.warn(format, args);
        break;
      default:
        logger.error(format, args);
    }
  }
}
