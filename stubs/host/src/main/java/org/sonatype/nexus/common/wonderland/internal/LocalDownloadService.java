/*
 * Stand-in for the host's downloads: kept in the downloads folder of the data directory.
 */
package org.sonatype.nexus.common.wonderland.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.sonatype.nexus.common.wonderland.AuthTicketService;
import org.sonatype.nexus.common.wonderland.DownloadService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("default")
public class LocalDownloadService
    implements DownloadService
{
  private final Path downloads;

  private final AuthTicketService authTickets;

  public LocalDownloadService(
      @Value("${nexus.data.dir}") final String dataDir,
      final AuthTicketService authTickets)
  {
    this.downloads = Path.of(dataDir, "downloads");
    this.authTickets = authTickets;
  }

  @Override
  public Download get(final String name, final String authTicket) throws IOException {
    if (!authTickets.redeemTicket(authTicket)) {
      throw new IllegalArgumentException("Invalid authentication ticket");
    }
    Path file = downloads.resolve(name).normalize();
    if (!file.startsWith(downloads) || !Files.isRegularFile(file)) {
      return null;
    }
    return new Download(Files.size(file), Files.newInputStream(file));
  }

  @Override
  public String move(final File source, final String name) throws IOException {
    Files.createDirectories(downloads);
    Path target = downloads.resolve(name).normalize();
    if (!target.startsWith(downloads)) {
      throw new IOException("Not a download name: " + name);
    }
    Files.move(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    return target.toString();
  }

  @Override
  public String uniqueName(final String prefix) {
    String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
    String name = prefix + stamp;
    for (int i = 1; Files.exists(downloads.resolve(name + ".zip")); i++) {
      name = prefix + stamp + "-" + i;
    }
    return name;
  }
}
