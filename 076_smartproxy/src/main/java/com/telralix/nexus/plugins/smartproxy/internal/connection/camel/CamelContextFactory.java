/*
 * Builds a new DefaultCamelContext on each call. JMX is controlled by a configuration flag, and
 * lazy type converters, MDC logging and breadcrumbs are switched on.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection.camel;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.camel.impl.DefaultCamelContext;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link DefaultCamelContext} factory.
 */
@Named
@Singleton
public class CamelContextFactory
    extends ComponentSupport
{
  /**
   * Prefix of a property placeholder. Appending ".enableJmx:-true}" gives
   * "${smartproxy.camelContextFactory.enableJmx:-true}", where the text after ":-" is the default.
   */
  @NonNls
  private static final String CPREFIX = "${smartproxy.camelContextFactory";

  private final boolean enableJmx;

  @Inject
  public CamelContextFactory(@Named(CPREFIX + ".enableJmx:-true}") final boolean enableJmx) {
    this.enableJmx = enableJmx;

    log.debug("JMX enabled: {}", enableJmx);
  }

  public DefaultCamelContext create() {
    DefaultCamelContext camel = new DefaultCamelContext();

    // JMX stays enabled unless configured otherwise
    if (!enableJmx) {
      camel.disableJMX();
    }

    // Every context from this factory gets the same logging and loading settings whatever the JMX
    // flag.
    camel.setLazyLoadTypeConverters(true);
    camel.setUseMDCLogging(true);
    camel.setUseBreadcrumb(true);

    return camel;
  }
}
