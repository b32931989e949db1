/*
 * Sets the logger for the procurement package to LoggerLevel.DEFAULT whenever the logging
 * configuration is customized.
 */
package com.telralix.nexus.procurement.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

@Named
@Singleton
public class LogConfigurationCustomizerImpl
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel("com.telralix.nexus.procurement", LoggerLevel.DEFAULT);
  }
}
