package com.telralix.nexus.git.utils.branch;

import java.util.Optional;

/**
 * One way of finding the branch being built.
 */
public interface BranchNameFinder
{
  Optional<String> getBranchName();

  /**
   * Where the name is looked for, for messages.
   */
  String getDescription();
}
