/*
 * Stand-in for the host's logging configuration: applies the plugins' default logger levels once the beans are
 * made (levels a user set later win).
 */
package org.sonatype.nexus.common.log.internal;

import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.log.LogConfigurationCustomizer;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.stereotype.Component;

@Component
public class LogConfigurationCustomizers
    implements SmartInitializingSingleton
{
  private final List<LogConfigurationCustomizer> customizers;

  public LogConfigurationCustomizers(final List<LogConfigurationCustomizer> customizers) {
    this.customizers = customizers;
  }

  @Override
  public void afterSingletonsInstantiated() {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    for (LogConfigurationCustomizer customizer : customizers) {
      customizer.customize((name, level) -> context.getLogger(name).setLevel(Level.toLevel(level.name())));
    }
  }
}
