/*
 * Exports and imports logger level overrides. Export reads the log manager's overridden loggers
 * into name/level pairs, writing each level as its enum name. Import parses those names back and
 * sets each level, producing one status per listed entry. An entry with no name, no level or an
 * empty name fails. An override already present with the same level is reported as not applied. An
 * unparseable level or a manager error fails only that entry.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.LoggingConfigurationXO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.log.LogManager;
import org.sonatype.nexus.common.log.LoggerLevel;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class LoggingConfigurationSource extends AbstractConfigurationSource {

  private static final Logger LOG = LoggerFactory.getLogger(LoggingConfigurationSource.class);
  private final LogManager logManager;

  @Autowired
  public LoggingConfigurationSource(final LogManager logManager) {
    this.logManager = logManager;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    LoggingConfigurationXO loggingConfigurationXO = (LoggingConfigurationXO) instanceConfigurationXO.getConfigurationXO(
        getConfigurationTypeId());

    // An absent entry and a null override list both mean there is nothing to import.
    if (loggingConfigurationXO == null || loggingConfigurationXO.getLoggerOverrides() == null) {
      return Collections.emptyList();
    }

    // Read once before the loop, so overrides set during this import are invisible to later
    // entries. For example, [("a", INFO), ("a", INFO)] against no existing overrides sets "a"
    // twice and reports both as applied.
    Map<String, LoggerLevel> existingOverrides = logManager.getOverriddenLoggers();
    List<ApplyStatusXO> statuses = new ArrayList<>();

    for (LoggingConfigurationXO.LoggerOverrideXO override : loggingConfigurationXO.getLoggerOverrides()) {
      // A null entry, name or level gets a generic failed status, since there may be no name to
      // report.
      if (override == null || override.getName() == null || override.getLevel() == null) {
        LOG.warn("Skipping invalid logger override");
        statuses.add(getFailedStatus(": invalid logger override"));
        continue;
      }

      String loggerName = override.getName();
      String levelString = override.getLevel();

      // Only an empty name is rejected here. A name made of spaces still reaches setLoggerLevel.
      if (loggerName.isEmpty()) {
        statuses.add(getFailedStatus(": empty logger name not allowed"));
        continue;
      }

      try {
        // valueOf accepts only an exact constant name. Any other string throws
        // IllegalArgumentException, which the catch below turns into a failed status for that
        // logger.
        LoggerLevel level = LoggerLevel.valueOf(levelString);

        // Skip if override already exists with same level
        if (existingOverrides.containsKey(loggerName)
            && existingOverrides.get(loggerName) == level) {
          LOG.debug("Logger override for '{}' already exists with level {}", loggerName, level);
          statuses.add(getNotAppliedStatus(": " + loggerName +
              " already exists with level " + level));
          continue;
        }

        // Apply the logger override via LogManager
        logManager.setLoggerLevel(loggerName, level);
        statuses.add(getAppliedStatus(": " + loggerName + " set to " + level));
      } catch (Exception e) {
        LOG.error("Failed to set logger level for: {}", loggerName, e);
        statuses.add(getFailedStatus(": " + loggerName + " " + e.getMessage()));
      }
    }

    return statuses;
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    LoggingConfigurationXO loggingConfigurationXO = new LoggingConfigurationXO();

    Map<String, LoggerLevel> overrides = logManager.getOverriddenLoggers();
    List<LoggingConfigurationXO.LoggerOverrideXO> loggerOverrides = new ArrayList<>();

    overrides.forEach((name, level) -> {
      LoggingConfigurationXO.LoggerOverrideXO override = new LoggingConfigurationXO.LoggerOverrideXO();
      override.setName(name);
      // Levels are written with name(), the form valueOf parses on import, so an exported list can
      // be re-imported unchanged.
      override.setLevel(level.name());
      loggerOverrides.add(override);
    });

    loggingConfigurationXO.setLoggerOverrides(loggerOverrides);
    // Export always adds the entry, with an empty list when there are no overrides.
    instanceConfigurationXO.addConfigurationXO(loggingConfigurationXO);
  }

  @Override
  public String getConfigurationTypeId() {
    return "logging_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return LoggingConfigurationXO.class;
  }
}
