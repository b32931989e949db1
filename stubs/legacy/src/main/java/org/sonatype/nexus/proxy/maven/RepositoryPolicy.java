/*
 * Stand-in for the older host's Maven support: what versions a Maven repository holds.
 */
package org.sonatype.nexus.proxy.maven;

public enum RepositoryPolicy
{
  RELEASE, SNAPSHOT, MIXED
}
