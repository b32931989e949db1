/*
 * Stand-in for the older host's repository API: orders Maven versions (numeric parts by number, a qualifier before
 * the release, SNAPSHOT last among equal bases).
 */
package org.sonatype.nexus.proxy.maven.metadata.operations;

import java.util.Comparator;
import org.apache.maven.artifact.versioning.ComparableVersion;

public class VersionComparator
    implements Comparator<String>
{
  @Override
  public int compare(final String v1, final String v2) {
    return new ComparableVersion(v1).compareTo(new ComparableVersion(v2));
  }
}
