/*
 * Stand-in for the older host's security: marks an API key a client may send; its component hint
 * is the name of the HTTP header carrying it.
 */
package org.sonatype.nexus.security.filter.authc;

public interface NexusApiKey
{
}
