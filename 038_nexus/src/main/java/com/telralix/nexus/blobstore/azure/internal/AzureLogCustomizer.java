package com.telralix.nexus.blobstore.azure.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import org.sonatype.nexus.common.log.LogConfigurationCustomizer;
import org.sonatype.nexus.common.log.LoggerLevel;
import org.springframework.stereotype.Component;

/**
 * Sets the logger level of the Azure SDK logging factory.
 */
@Singleton
@Component
@ConditionalOnEdition(pro = true, community = true)
public class AzureLogCustomizer
    implements LogConfigurationCustomizer
{
  /**
   * Only this logger name is adjusted, and other Azure SDK loggers keep their levels.
   */
  private static final String AZURE_WARN_LOG_TO_SUPRESS = "com.microsoft.azure.storage.blob.LoggingFactory";

  /**
   * Sets the Azure logging factory logger to WARN level.
   */
  @Override
  public void customize(Configuration configuration) {
    // WARN hides this logger's info and debug output but still shows warnings and errors.
    configuration.setLoggerLevel(AZURE_WARN_LOG_TO_SUPRESS, LoggerLevel.WARN);
  }
}
