/*
 * Stand-in for the host's RubyGems format: the specification of a gem (its name, version and platform), read from
 * the YAML of the gem's metadata.gz.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GemSpecification
{
  private static final int BLOCK = 512;

  private static final Pattern NAME = Pattern.compile("(?m)^name: *['\"]?([^'\"\\s]+)");

  private static final Pattern VERSION = Pattern.compile("(?m)^version: [^\\n]*\\n\\s+version: *['\"]?([^'\"\\s]+)");

  private static final Pattern PLATFORM = Pattern.compile("(?m)^platform: *['\"]?([^'\"\\s]+)");

  private final String name;

  private final String version;

  private final String platform;

  public GemSpecification(final String name, final String version, final String platform) {
    this.name = name;
    this.version = version;
    this.platform = platform;
  }

  /**
   * The specification of the gem (a tar archive holding metadata.gz).
   */
  public static GemSpecification read(final InputStream gem) throws IOException {
    byte[] header;
    while ((header = gem.readNBytes(BLOCK)).length == BLOCK && header[0] != 0) {
      String entry = new String(header, 0, 100, StandardCharsets.US_ASCII).trim().replace("\0", "");
      long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).replace("\0", "").trim(), 8);
      byte[] data = gem.readNBytes((int) size);
      gem.skipNBytes((BLOCK - size % BLOCK) % BLOCK);
      if ("metadata.gz".equals(entry)) {
        String yaml = new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(),
            StandardCharsets.UTF_8);
        Matcher name = NAME.matcher(yaml);
        Matcher version = VERSION.matcher(yaml);
        Matcher platform = PLATFORM.matcher(yaml);
        if (!name.find() || !version.find()) {
          throw new IOException("Gem metadata without name or version");
        }
        return new GemSpecification(name.group(1), version.group(1),
            platform.find() && !"ruby".equals(platform.group(1)) ? platform.group(1) : null);
      }
    }
    throw new IOException("Gem without metadata.gz");
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getPlatform() {
    return platform;
  }

  /**
   * "name-version[-platform].gem"
   */
  public String getFileName() {
    return name + "-" + version + (platform != null ? "-" + platform : "") + ".gem";
  }
}
