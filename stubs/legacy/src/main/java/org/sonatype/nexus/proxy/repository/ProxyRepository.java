/*
 * Stand-in for the older host's repository API: a repository that fetches from a remote.
 */
package org.sonatype.nexus.proxy.repository;

public interface ProxyRepository
    extends Repository
{
}
