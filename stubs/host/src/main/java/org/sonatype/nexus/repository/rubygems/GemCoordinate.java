/*
 * Stand-in for the host's RubyGems format: name, version and platform of a gem, from the file name of its gem or
 * gemspec ("<name>-<version>[-<platform>]").
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GemCoordinate
{
  private static final Pattern FILE_NAME =
      Pattern.compile("(?:.*/)?(.+?)-(\\d[^-]*?)(?:-([^/]+?))?(?:\\.gem|\\.gemspec\\.rz)?");

  private final String name;

  private final String version;

  private final String platform;

  private GemCoordinate(final String name, final String version, final String platform) {
    this.name = name;
    this.version = version;
    this.platform = platform;
  }

  /**
   * The coordinate of the gem file at the path, null when its name tells none (an index, for example).
   */
  public static GemCoordinate fromPath(final String path) {
    Matcher matcher = FILE_NAME.matcher(path);
    return matcher.matches() ? new GemCoordinate(matcher.group(1), matcher.group(2), matcher.group(3)) : null;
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
}
