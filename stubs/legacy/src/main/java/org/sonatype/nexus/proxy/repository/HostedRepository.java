/*
 * Stand-in for the older host's repository API: a repository whose content is deployed into it.
 */
package org.sonatype.nexus.proxy.repository;

public interface HostedRepository
    extends Repository
{
}
