/*
 * Base for Camel route builders that gives subclasses a logger.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection.camel;

import org.apache.camel.builder.RouteBuilder;
import org.jetbrains.annotations.NonNls;
import org.slf4j.Logger;
import org.sonatype.sisu.goodies.common.Loggers;

/**
 * {@link RouteBuilder} support.
 */
public abstract class RouteBuilderSupport
    extends RouteBuilder
{
  /**
   * getClass() names the logger after the concrete subclass, not after this base.
   */
  @NonNls
  protected final Logger log = Loggers.getLogger(getClass());
}
