package com.telralix.nexus.pluginkit.plugin.logging;

import ch.qos.logback.classic.LoggerContext;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.LoggerFactory;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Logging conditions.
 *
 * Installs listener to LoggerContext to sniff for events and drops in adaptor to event-bus.
 */
@Named
@Singleton
public class LoggingConditions
    extends ComponentSupport
{
  private final EventBus eventBus;

  @Inject
  public LoggingConditions(final EventBus eventBus) {
    // Being a singleton keeps this to one adapter. A second instance would add another listener
    // and every event would be posted twice.
    this.eventBus = Preconditions.checkNotNull(eventBus);

    // FIXME: Use SLF4J/LOGBack methods to get context
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    // The adapter is reset resistant, so this single registration keeps working after every reset.
    lc.addListener(new LogbackLoggingEventAdapter(eventBus));
    log.debug("Installed LoggerContextListener adapter");
  }

  /**
   * Condition built but not bound until required.
   */
  public Condition loggingIsReset() {
    // Each call returns a new condition, which subscribes to the bus only once it is bound.
    return new LoggingResetCondition(eventBus);
  }
}
