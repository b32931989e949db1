/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): the generic version
 * scheme, parsing and ordering as Eclipse Aether's scheme of the same name does.
 */
package org.sonatype.aether.util.version;

import org.sonatype.aether.version.InvalidVersionSpecificationException;
import org.sonatype.aether.version.Version;
import org.sonatype.aether.version.VersionScheme;

public class GenericVersionScheme
    implements VersionScheme
{
  private final org.eclipse.aether.util.version.GenericVersionScheme scheme =
      new org.eclipse.aether.util.version.GenericVersionScheme();

  @Override
  public Version parseVersion(final String version) throws InvalidVersionSpecificationException {
    try {
      return new GenericVersion(scheme.parseVersion(version));
    }
    catch (org.eclipse.aether.version.InvalidVersionSpecificationException | RuntimeException e) {
      throw new InvalidVersionSpecificationException("Could not parse version: " + version, e);
    }
  }

  private static final class GenericVersion
      implements Version
  {
    private final org.eclipse.aether.version.Version version;

    private GenericVersion(final org.eclipse.aether.version.Version version) {
      this.version = version;
    }

    @Override
    public int compareTo(final Version other) {
      return version.compareTo(((GenericVersion) other).version);
    }

    @Override
    public boolean equals(final Object obj) {
      return obj instanceof GenericVersion && version.equals(((GenericVersion) obj).version);
    }

    @Override
    public int hashCode() {
      return version.hashCode();
    }

    @Override
    public String toString() {
      return version.toString();
    }
  }
}
