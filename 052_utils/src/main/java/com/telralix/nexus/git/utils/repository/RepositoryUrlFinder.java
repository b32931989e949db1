package com.telralix.nexus.git.utils.repository;

import java.util.Optional;

/**
 * One way of finding the URL of the repository being built.
 */
public interface RepositoryUrlFinder
{
  Optional<String> tryGetRepositoryUrl();

  /**
   * Where the URL is looked for, for messages.
   */
  String getDescription();
}
