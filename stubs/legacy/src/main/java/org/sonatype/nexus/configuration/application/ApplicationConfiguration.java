/*
 * Stand-in for the older host's configuration: the server's directories.
 */
package org.sonatype.nexus.configuration.application;

import java.io.File;

public interface ApplicationConfiguration
{
  File getWorkingDirectory();

  /**
   * The named directory under the working directory.
   */
  File getWorkingDirectory(String key);

  File getConfigurationDirectory();
}
