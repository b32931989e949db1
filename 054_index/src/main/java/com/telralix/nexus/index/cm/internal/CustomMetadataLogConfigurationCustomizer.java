/*
 * Sets the default logger level for two package logger names when Nexus builds its logging
 * configuration.
 */
package com.telralix.nexus.index.cm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

@Singleton
@Named
public class CustomMetadataLogConfigurationCustomizer
  implements LogConfigurationCustomizer
{
   public void customize(final Configuration configuration) {
    configuration.setLoggerLevel( "com.telralix.index", LoggerLevel.DEFAULT );
    // This needs its own entry because neither name is a parent package of the other.
    configuration.setLoggerLevel( "com.telralix.nexus.index", LoggerLevel.DEFAULT );
  }
}
