package com.telralix.nexus.git.utils.commit;

import java.util.Optional;

/**
 * One way of finding the commit being built.
 */
public interface CommitHashFinder
{
  Optional<String> tryGetCommitHash();

  /**
   * Where the hash is looked for, for messages.
   */
  String getDescription();
}
