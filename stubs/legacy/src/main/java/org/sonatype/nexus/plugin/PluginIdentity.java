/*
 * Stand-in for the older host's plugin API: the identity of a plugin, with the version its jar
 * records in META-INF/maven/<groupId>/<artifactId>/pom.properties.
 */
package org.sonatype.nexus.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginIdentity
{
  private final String groupId;

  private final String artifactId;

  private final String version;

  public PluginIdentity(final String groupId, final String artifactId) throws IOException {
    this.groupId = groupId;
    this.artifactId = artifactId;
    Properties properties = new Properties();
    String path = "/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
    try (InputStream in = getClass().getResourceAsStream(path)) {
      if (in != null) {
        properties.load(in);
      }
    }
    this.version = properties.getProperty("version");
  }

  public String getGroupId() {
    return groupId;
  }

  /**
   * The artifact id.
   */
  public String getId() {
    return artifactId;
  }

  /**
   * Null when the jar records no version.
   */
  public String getVersion() {
    return version;
  }
}
