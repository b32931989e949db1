/*
 * Stand-in for the host's Maven format: which versions a Maven repository holds.
 */
package org.sonatype.nexus.repository.maven;

public enum VersionPolicy
{
  RELEASE,
  SNAPSHOT,
  MIXED
}
