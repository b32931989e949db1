/*
 * Stand-in for the host's security API: a path whose requests do not refresh the session token.
 */
package org.sonatype.nexus.security;

public interface JwtRefreshExemption
{
  String getPath();
}
