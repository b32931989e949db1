/*
 * Stand-in for the older host's security: event telling that roles or privileges changed, so cached
 * authorizations must be dropped.
 */
package org.sonatype.security.events;

public class AuthorizationConfigurationChanged
{
}
