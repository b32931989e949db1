/*
 * Raises every logger under the migration agent package to DEBUG when the logging configuration is
 * customized, so the debug messages logged by these components are kept.
 */
package com.telralix.nexus.migrationagent.log;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

@Singleton
@Named
public class MigrationLogConfigCustomizer
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel("com.telralix.nexus.migrationagent", LoggerLevel.DEBUG);
  }
}
