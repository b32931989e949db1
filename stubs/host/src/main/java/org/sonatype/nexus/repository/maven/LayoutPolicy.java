/*
 * Stand-in for the host's Maven format: whether a Maven repository accepts only paths of the Maven layout.
 */
package org.sonatype.nexus.repository.maven;

public enum LayoutPolicy
{
  STRICT,
  PERMISSIVE
}
