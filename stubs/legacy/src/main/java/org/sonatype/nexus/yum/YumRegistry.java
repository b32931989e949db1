/*
 * Stand-in for the older host's Yum plugin: the repositories Yum metadata is kept for.
 */
package org.sonatype.nexus.yum;

public interface YumRegistry
{
  boolean isRegistered(String repositoryId);

  /**
   * The Yum of the repository, or null when it is not registered.
   */
  Yum get(String repositoryId);
}
