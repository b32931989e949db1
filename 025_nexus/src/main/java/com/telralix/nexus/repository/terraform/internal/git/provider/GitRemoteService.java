package com.telralix.nexus.repository.terraform.internal.git.provider;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Service for interacting with remote Git repositories to perform common operations
 * like branch resolution and repository metadata retrieval. JGit wrapper.
 */
public interface GitRemoteService {

  /**
   * Retrieves the default branch name for the specified Git repository. The repository must not be null and should be
   * a valid Git repository accessible via the provided URL.
   *
   * @param gitUrl the Git repository URL string (e.g., "https://github.com/user/repo.git")
   * @return the default branch name (e.g., "main", "master", etc.)
   * @throws GitAPIException if the repository cannot be accessed or there are Git-related issues, or if the provided URL
   *                         is invalid
   */
  String getDefaultBranch(final String gitUrl) throws GitAPIException;
}
