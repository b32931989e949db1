/*
 * Stand-in for the older host's logging: lets a plugin set the levels of its loggers.
 */
package org.sonatype.nexus.log;

public interface LogConfigurationCustomizer
{
  void customize(Configuration configuration);

  interface Configuration
  {
    void setLoggerLevel(String logger, LoggerLevel level);
  }
}
