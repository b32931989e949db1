/*
 * Stand-in for the older dependency resolver of the host (its own Aether line): parses versions.
 */
package org.sonatype.aether.version;

public interface VersionScheme
{
  Version parseVersion(String version) throws InvalidVersionSpecificationException;
}
