/*
 * Sets logger levels when the log configuration is customized. It covers the plugin's own package
 * and several ActiveMQ loggers whose routine output would otherwise be noisy.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

/**
 * Configures Logback.
 *
 */
@Singleton
@Named
public class SmartProxyLogConfigurationCustomizer
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    // The plugin's own package is reset to DEFAULT, so it follows the level configured at the
    // root.
    configuration.setLoggerLevel("com.telralix.nexus.plugins.smartproxy", LoggerLevel.DEFAULT);
    // Each of these ActiveMQ loggers gets DEFAULT, except MessageDatabase, which is pinned to INFO
    // explicitly.
    configuration.setLoggerLevel("org.apache.activemq.AdvisoryConsumer", LoggerLevel.DEFAULT); // prevents dispatched
                                                                                               // advisory events
    configuration.setLoggerLevel("org.apache.activemq.broker.region.Queue", LoggerLevel.DEFAULT); // prevents queue stats
                                                                                                 // logging
    configuration.setLoggerLevel("org.apache.activemq.store.kahadb.MessageDatabase", LoggerLevel.INFO); // hide
                                                                                                       // "checkpoint
                                                                                                       // done" logging
    configuration.setLoggerLevel("org.apache.activemq.transport.InactivityMonitor", LoggerLevel.DEFAULT); // prevents
                                                                                                          // keep-alive
                                                                                                          // logging
    configuration.setLoggerLevel("org.apache.activemq.transport.WireFormatNegotiator", LoggerLevel.DEFAULT); // prevents
                                                                                                             // keep-alive
                                                                                                             // logging
  }
}
