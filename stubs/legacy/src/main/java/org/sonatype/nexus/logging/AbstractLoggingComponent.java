/*
 * Stand-in for the older host's logging: base of components that log under their class name.
 */
package org.sonatype.nexus.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggingComponent
{
  private final Logger logger = LoggerFactory.getLogger(getClass());

  protected Logger getLogger() {
    return logger;
  }
}
