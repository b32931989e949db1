/*
 * Stand-in for the host's security API: a plugin's privileges (and roles), added to the security configuration
 * at start.
 */
package org.sonatype.nexus.security.config;

public interface SecurityContributor
{
  SecurityConfiguration getContribution();
}
