/*
 * Stand-in for the older host's security: event telling that roles or privileges changed.
 */
package org.sonatype.nexus.security.authz;

public class AuthorizationConfigurationChanged
{
}
