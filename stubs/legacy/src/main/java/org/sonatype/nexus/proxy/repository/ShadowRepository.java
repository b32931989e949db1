/*
 * Stand-in for the older host's proxy API: a repository showing another one's content in its own
 * layout.
 */
package org.sonatype.nexus.proxy.repository;

public interface ShadowRepository
    extends Repository
{
  Repository getMasterRepository();
}
