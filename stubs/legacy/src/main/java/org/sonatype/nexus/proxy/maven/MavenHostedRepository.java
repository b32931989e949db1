/*
 * Stand-in for the older host's Maven support: a hosted Maven repository.
 */
package org.sonatype.nexus.proxy.maven;

public interface MavenHostedRepository
    extends MavenRepository
{
}
