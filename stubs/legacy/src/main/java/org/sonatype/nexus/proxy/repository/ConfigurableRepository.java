/*
 * Stand-in for the older host's repository API: the settings of a repository.
 */
package org.sonatype.nexus.proxy.repository;

public interface ConfigurableRepository
{
  void setId(String id);

  void setName(String name);

  void setWritePolicy(RepositoryWritePolicy writePolicy);

  /**
   * Whether the repository is served to clients.
   */
  void setExposed(boolean exposed);

  void setIndexable(boolean indexable);

  void setSearchable(boolean searchable);

  /**
   * Whether users may change the repository's settings (a repository a plugin manages is not).
   */
  void setUserManaged(boolean userManaged);
}
