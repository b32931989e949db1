/*
 * Stand-in for the host's application directories: the work directory is the data folder (setting nexus.data.dir).
 */
package org.sonatype.nexus.common.app;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationDirectories
{
  private final File workDirectory;

  public ApplicationDirectories(@Value("${nexus.data.dir}") final String dataDir) {
    this.workDirectory = new File(dataDir);
  }

  public File getWorkDirectory() {
    return workDirectory;
  }

  /**
   * The directory of the path below the work directory, made when missing.
   */
  public File getWorkDirectory(final String path) {
    File directory = new File(workDirectory, path);
    directory.mkdirs();
    return directory;
  }
}
