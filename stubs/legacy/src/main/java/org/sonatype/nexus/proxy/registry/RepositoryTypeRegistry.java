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

  /**
   * Adds a type; false when it was known already.
   */
  boolean registerRepositoryTypeDescriptors(RepositoryTypeDescriptor descriptor);

  /**
   * A new, not yet configured repository of the type with the role and hint.
   */
  <T extends Repository> T createRepository(Class<T> role, String hint);
}
