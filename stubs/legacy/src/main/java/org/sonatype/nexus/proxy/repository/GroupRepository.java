/*
 * Stand-in for the older host's repository API: a group, a repository that serves the content of
 * its members.
 */
package org.sonatype.nexus.proxy.repository;

import java.util.List;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;

public interface GroupRepository
    extends Repository
{
  List<Repository> getMemberRepositories();

  /**
   * Replaces the members of the group.
   */
  void setMemberRepositoryIds(List<String> repositoryIds) throws NoSuchRepositoryException, InvalidGroupingException;

  void addMemberRepositoryId(String repositoryId) throws NoSuchRepositoryException, InvalidGroupingException;

  List<String> getMemberRepositoryIds();

  /**
   * The members, with the members of member groups in place of those groups, each once.
   */
  List<Repository> getTransitiveMemberRepositories();
}
