/*
 * Stand-in for the host's Maven format: reads the coordinates a Maven repository path names.
 */
package org.sonatype.nexus.repository.maven;

import org.sonatype.nexus.repository.maven.MavenPath.Coordinates;

public class MavenPathParser
{
  public MavenPath parsePath(final String path) {
    String[] parts = path.replaceAll("^/+", "").split("/");
    if (parts.length < 4) {
      return new MavenPath(path, null);
    }
    String file = parts[parts.length - 1].replaceAll("\\.(sha1|sha256|sha512|md5|asc)$", "")
        .replaceAll("\\.(sha1|sha256|sha512|md5)$", "");
    String version = parts[parts.length - 2];
    String artifactId = parts[parts.length - 3];
    String prefix = artifactId + "-" + version;
    // Files must begin with artifactId-version, so timestamped snapshot files under a -SNAPSHOT
    // folder get no coordinates in this stub, unlike the host's Maven parser.
    if (!file.startsWith(prefix) || file.length() <= prefix.length()) {
      return new MavenPath(path, null);
    }
    String groupId = String.join(".", java.util.Arrays.copyOf(parts, parts.length - 3));
    String rest = file.substring(prefix.length());
    int dot = rest.indexOf('.');
    if (dot < 0) {
      return new MavenPath(path, null);
    }
    String classifier = rest.startsWith("-") ? rest.substring(1, dot) : null;
    String extension = rest.substring(dot + 1);
    return new MavenPath(path, new Coordinates(groupId, artifactId, version, classifier, extension));
  }
}
