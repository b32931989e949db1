/*
 * Event types posted on the event bus for Logback context changes; subscribers choose what they
 * handle by parameter type, as LoggingResetCondition does with Reset. Started, Reset and Stopped
 * carry no data, while LevelChanged carries the logger name and level text, neither of which may
 * be null.
 */
package com.telralix.nexus.pluginkit.plugin.logging;

import com.google.common.base.Preconditions;

public abstract class LoggingEvent
{
  //
  // Started
  //

  public static class Started
      extends LoggingEvent
  {
    // empty
  }

  //
  // Reset
  //

  public static class Reset
      extends LoggingEvent
  {
    // empty
  }

  //
  // Stopped
  //

  public static class Stopped
      extends LoggingEvent
  {
    // empty
  }

  //
  // LevelChanged
  //

  public static class LevelChanged
      extends LoggingEvent
  {
    private final String logger;

    private final String level;

    public LevelChanged(final String logger, final String level) {
      this.logger = Preconditions.checkNotNull(logger);
      this.level = Preconditions.checkNotNull(level);
    }

    public String getLogger() {
      return logger;
    }

    public String getLevel() {
      return level;
    }
  }
}
