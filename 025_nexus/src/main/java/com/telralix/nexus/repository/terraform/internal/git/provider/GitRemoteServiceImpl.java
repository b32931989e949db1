package com.telralix.nexus.repository.terraform.internal.git.provider;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.stereotype.Component;

/**
 * Implementation of GitRemoteService that provides Git repository operations
 * through remote repository interactions using JGit library.
 * <p>
 * This service handles the low-level Git protocol operations to retrieve
 * repository metadata without requiring local repository cloning.
 */

@Component
public class GitRemoteServiceImpl implements GitRemoteService {

  private static final String DEFAULT_BRANCH_NAME = "main";
  /**
   * JGit takes this timeout in seconds.
   */
  private static final int TIMEOUT_SECONDS = 30;

  /**
   * Retrieves the default branch name from the remote Git repository.
   * <p>
   * This method performs a lightweight remote ref listing operation to
   * determine which branch the repository's HEAD points to, which typically
   * indicates the default branch.
   *
   * @param gitUrl the Git repository URL
   * @return the default branch name, or "main" if no HEAD ref is found
   * @throws GitAPIException          if the repository cannot be accessed or there are Git protocol issues
   */
  @Override
  public String getDefaultBranch(final String gitUrl) throws GitAPIException {

    // Lists remote refs without cloning. The HEAD target "refs/heads/develop" becomes "develop",
    // and a remote that does not advertise HEAD falls back to "main".
    return Git.lsRemoteRepository()
        .setRemote(gitUrl)
        .setTimeout(TIMEOUT_SECONDS)
        .call()
        .stream()
        .filter(ref -> ref.getName().equals("HEAD"))
        .findFirst()
        .map(ref -> ref.getTarget().getName().replace("refs/heads/", ""))
        .orElse(DEFAULT_BRANCH_NAME);
  }
}
