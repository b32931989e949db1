/*
 * Stand-in for the older host's Maven support: how a proxy treats missing or wrong checksums.
 */
package org.sonatype.nexus.proxy.maven;

public enum ChecksumPolicy
{
  IGNORE, WARN, STRICT_IF_EXISTS, STRICT
}
