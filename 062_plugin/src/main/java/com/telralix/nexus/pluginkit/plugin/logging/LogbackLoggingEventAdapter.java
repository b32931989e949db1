/*
 * Bridges Logback's logger-context lifecycle to the event bus: each context callback becomes a
 * LoggingEvent subtype posted to the bus, where subscribers such as LoggingResetCondition react to
 * it.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;

import com.google.common.base.Preconditions;

import org.sonatype.sisu.goodies.eventbus.EventBus;

public class LogbackLoggingEventAdapter
    implements LoggerContextListener
{
  private final EventBus eventBus;

  public LogbackLoggingEventAdapter(final EventBus eventBus) {
    this.eventBus = Preconditions.checkNotNull(eventBus);
  }

  /**
   * Returning true keeps this listener registered when the context is reset, so later resets still
   * reach onReset and post a Reset event.
   */
  @Override
  public boolean isResetResistant() {
    return true;
  }

  protected void post(final LoggingEvent event) {
    eventBus.post(event);
  }

  @Override
  public void onStart(final LoggerContext context) {
    post(new LoggingEvent.Started());
  }

  @Override
  public void onReset(final LoggerContext context) {
    post(new LoggingEvent.Reset());
  }

  @Override
  public void onStop(final LoggerContext context) {
    post(new LoggingEvent.Stopped());
  }

  @Override
  public void onLevelChange(final Logger logger, final Level level) {
    // The level is posted as its string form, for example DEBUG.
    post(new LoggingEvent.LevelChanged(logger.getName(), level.toString()));
  }
}
