/*
 * Stand-in for the older host's configuration: the server's directories.
 */
package org.sonatype.nexus.configuration.application;

import java.io.File;

public interface ApplicationDirectories
{
  File getWorkDirectory();

  /**
   * The named directory under the work directory, created when missing.
   */
  File getWorkDirectory(String path);

  File getTemporaryDirectory();
}
