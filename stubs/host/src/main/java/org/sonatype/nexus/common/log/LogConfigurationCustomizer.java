/*
 * Stand-in for the host's logging configuration: plugins set the default levels of their loggers.
 */
package org.sonatype.nexus.common.log;

public interface LogConfigurationCustomizer
{
  void customize(Configuration configuration);

  interface Configuration
  {
    void setLoggerLevel(String name, LoggerLevel level);
  }
}
