/*
 * Sets the level of the health check plugin's package logger to the default level each time the
 * logging configuration is customized, in the three editions that the conditional annotation
 * lists.
 */
package com.telralix.nexus.plugins.healthcheck.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.log.LogConfigurationCustomizer;
import org.sonatype.nexus.common.log.LoggerLevel;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
public class HealthCheckLogConfigurationCustomizer implements LogConfigurationCustomizer {

  @Override
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel("com.telralix.nexus.plugins.healthcheck", LoggerLevel.DEFAULT);
  }

}
