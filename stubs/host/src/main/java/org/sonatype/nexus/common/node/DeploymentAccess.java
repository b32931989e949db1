/*
 * Stand-in for the host's deployment access: the id of this deployment (all nodes on one data folder), made
 * once and kept in the data folder's "deployment-id" file.
 */
package org.sonatype.nexus.common.node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeploymentAccess
{
  private final Path idFile;

  private String id;

  public DeploymentAccess(@Value("${nexus.data.dir}") final String dataDir) {
    this.idFile = Path.of(dataDir, "deployment-id");
  }

  public synchronized String getId() {
    if (id == null) {
      try {
        if (!Files.exists(idFile)) {
          Files.createDirectories(idFile.toAbsolutePath().getParent());
          Files.writeString(idFile, UUID.randomUUID().toString().toUpperCase(), StandardCharsets.UTF_8);
        }
        id = Files.readString(idFile, StandardCharsets.UTF_8).trim();
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return id;
  }
}
