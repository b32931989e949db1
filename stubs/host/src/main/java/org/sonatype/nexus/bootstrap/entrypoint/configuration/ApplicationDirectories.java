/*
 * Stand-in for the host's application directories (as the start knows them): the data folder (setting
 * nexus.data.dir) and its temporary folder "tmp".
 */
package org.sonatype.nexus.bootstrap.entrypoint.configuration;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("bootstrapApplicationDirectories")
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
   * The temporary folder below the data folder, made when missing.
   */
  public File getTemporaryDirectory() {
    File directory = new File(workDirectory, "tmp");
    directory.mkdirs();
    return directory;
  }
}
