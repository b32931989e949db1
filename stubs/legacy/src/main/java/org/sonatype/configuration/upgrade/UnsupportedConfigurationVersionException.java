/*
 * Stand-in for the older host's configuration library: a settings file of a version no upgrader
 * reads.
 */
package org.sonatype.configuration.upgrade;

import java.io.File;

import org.sonatype.configuration.ConfigurationException;

public class UnsupportedConfigurationVersionException
    extends ConfigurationException
{
  public UnsupportedConfigurationVersionException(final String version, final String filePath) {
    super("Unsupported configuration version '" + version + "' in file '" + filePath + "'");
  }

  public UnsupportedConfigurationVersionException(final String version, final File file) {
    this(version, file.getAbsolutePath());
  }
}
