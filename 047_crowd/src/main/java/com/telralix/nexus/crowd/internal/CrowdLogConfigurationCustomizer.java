/*
 * Registers logger levels when the log configuration is customized: WARN for the Crowd library's
 * ClientPropertiesImpl logger, so its lower-level messages are dropped, and the default level for
 * everything under the com.telralix.nexus.crowd package.
 */
package com.telralix.nexus.crowd.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.common.log.LogConfigurationCustomizer;
import org.sonatype.nexus.common.log.LoggerLevel;
import org.springframework.stereotype.Component;

/**
 * Sets logger levels for the Crowd client and the Crowd integration.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true)
public class CrowdLogConfigurationCustomizer
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel(
        "com.atlassian.crowd.service.client.ClientPropertiesImpl", LoggerLevel.WARN);
    configuration.setLoggerLevel(
        "com.telralix.nexus.crowd", LoggerLevel.DEFAULT);
  }
}
