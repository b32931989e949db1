/*
 * Stand-in for the host's support zip generator: a zip of what was asked of this node (system information and the
 * configuration's settings, passwords left out), put into the downloads.
 */
package org.sonatype.nexus.supportzip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.log.SupportZipGeneratorRequest;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.wonderland.DownloadService;
import org.springframework.stereotype.Component;

@Component
public class SupportZipGenerator
{
  private static final Logger log = LoggerFactory.getLogger(SupportZipGenerator.class);

  public static class Result
  {
    private final String filename;

    private final String localPath;

    private final long size;

    public Result(final String filename, final String localPath, final long size) {
      this.filename = filename;
      this.localPath = localPath;
      this.size = size;
    }

    public String getFilename() {
      return filename;
    }

    public String getLocalPath() {
      return localPath;
    }

    public long getSize() {
      return size;
    }
  }

  private final DownloadService downloadService;

  private final NodeAccess nodeAccess;

  public SupportZipGenerator(final DownloadService downloadService, final NodeAccess nodeAccess) {
    this.downloadService = downloadService;
    this.nodeAccess = nodeAccess;
  }

  /**
   * Makes the zip, named by the prefix and "support-", into the downloads; null when it could not be made.
   */
  @Nullable
  public Result generate(final SupportZipGeneratorRequest request, final String prefix) {
    try {
      File zip = File.createTempFile("support-", ".zip");
      try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
        // Only the system information part of the request is used here, and that part holds just a
        // few node and JVM values. The host's generator also writes the other parts a request asks
        // for, such as logs and configuration files.
        if (request.isSystemInformation()) {
          Map<String, Object> info = new TreeMap<>();
          info.put("nodeId", nodeAccess.getId());
          info.put("clustered", nodeAccess.isClustered());
          info.put("java.version", System.getProperty("java.version"));
          info.put("os.name", System.getProperty("os.name"));
          info.put("availableProcessors", Runtime.getRuntime().availableProcessors());
          info.put("maxMemory", Runtime.getRuntime().maxMemory());
          entry(out, "info/sysinfo.properties", info);
        }
      }
      long size = zip.length();
      String name = downloadService.uniqueName(prefix + "support-") + ".zip";
      String path = downloadService.move(zip, name);
      return new Result(name, path, size);
    }
    catch (IOException e) {
      log.warn("Support zip could not be made", e);
      return null;
    }
  }

  private static void entry(final ZipOutputStream out, final String name, final Map<String, Object> values)
      throws IOException
  {
    out.putNextEntry(new ZipEntry(name));
    StringBuilder text = new StringBuilder();
    values.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
  }
}
