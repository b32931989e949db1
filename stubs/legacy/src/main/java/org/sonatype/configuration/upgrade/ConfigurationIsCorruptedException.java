/*
 * Stand-in for the older host's configuration library: a settings file that can't be parsed.
 */
package org.sonatype.configuration.upgrade;

import java.io.File;

import org.sonatype.configuration.ConfigurationException;

public class ConfigurationIsCorruptedException
    extends ConfigurationException
{
  public ConfigurationIsCorruptedException(final String filePath, final Throwable cause) {
    super("Could not read or parse configuration file '" + filePath + "'", cause);
  }

  public ConfigurationIsCorruptedException(final String filePath) {
    this(filePath, null);
  }

  public ConfigurationIsCorruptedException(final File file) {
    this(file.getAbsolutePath(), null);
  }
}
