/*
 * Reads the object id that HEAD resolves to in a repository opened through the inherited
 * getJGitRepository. A null path is passed straight to that method to resolve.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.api.bytecode.JGitRepositoryFactory;

import java.util.Optional;

import org.eclipse.jgit.lib.Ref;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGitCommitHashFinder
    extends JGitRepositoryFactory
    implements CommitHashFinder
{

  private static final Logger log = LoggerFactory.getLogger(JGitCommitHashFinder.class);

  private final String repositoryPath;

  JGitCommitHashFinder() {
    this(null);
  }

  JGitCommitHashFinder(final String repositoryPath) {
    this.repositoryPath = repositoryPath;
  }

  @Override
  public Optional<String> tryGetCommitHash() {
    try {
      // A missing HEAD or a HEAD without an object id gives an empty result, as does any exception
      // from opening or reading the repository. That exception is logged at debug level and not
      // propagated.
      Ref head = getJGitRepository(repositoryPath).findRef("HEAD");
      if (head != null && head.getObjectId() != null) {
        // getName renders the object id as its hexadecimal string.
        return Optional.of(head.getObjectId().getName());
      } else {
        return Optional.empty();
      }
    } catch (Exception ex) {
      log.debug("Failed to get the commit hash due to:", ex);
    }
    return Optional.empty();
  }

  @Override
  public String getDescription() {
    return "jGit";
  }

}
