/*
 * Stand-in for the older host's repository API: the kinds of repositories the server can make, and
 * the content class of each.
 */
package org.sonatype.nexus.proxy.registry;

import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryTypeRegistry
{
  /**
   * The content class of the repositories of the role made by the provider with the hint, or null.
   */
  ContentClass getRepositoryContentClass(Class<? extends Repository> role, String hint);
}
