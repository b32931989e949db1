/*
 * Stand-in for the host's security API: a path whose requests need no anti-CSRF token.
 */
package org.sonatype.nexus.security.authc;

public interface CsrfExemption
{
  String getPath();
}
