/*
 * Reads the configuration file path and the log directory from the conf.file and log.dir system
 * properties. Unset properties fall back to config.yml and logs. The values are read once, when
 * the class initialises, and shared through getInstance.
 */
package com.telralix.nexus.replication.cli.configuration;

public class SystemParameters
{
  public static final String CONF_FILE_PROPERTY = "conf.file";

  public static final String LOG_DIR_PROPERTY = "log.dir";

  public static final String CONF_FILE_DEFAULT = "config.yml";

  public static final String LOG_DIR_DEFAULT = "logs";

  private String configurationFilePath;

  private String logDirPath;

  /**
   * The instance is created eagerly, so properties set after this class loads are never seen.
   */
  private static final SystemParameters INSTANCE = new SystemParameters();

  /**
   * The private constructor stops any second instance with different values from being created.
   */
  private SystemParameters() {
    // check for configuration file
    configurationFilePath = System.getProperty(CONF_FILE_PROPERTY);
    if (configurationFilePath == null) {
      configurationFilePath = CONF_FILE_DEFAULT;
    }

    // check for log dir
    logDirPath = System.getProperty(LOG_DIR_PROPERTY);
    if (logDirPath == null) {
      logDirPath = LOG_DIR_DEFAULT;
    }
  }

  public static SystemParameters getInstance() {
    return INSTANCE;
  }

  public String getConfigurationFilePath() {
    return configurationFilePath;
  }

  public String getLogDirPath() {
    return logDirPath;
  }

  @Override
  public String toString() {
    return "Cli system parameters {" + System.lineSeparator() +
        "  configurationFilePath=" + configurationFilePath + "," + System.lineSeparator() +
        "  logDirPath=" + logDirPath + System.lineSeparator() +
        '}';
  }
}
