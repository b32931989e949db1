/*
 * Checks URL lookup both from an overridden environment and from the origin remote of a fresh
 * repository. Found URLs are expected back without a trailing .git and without credentials before
 * the host.
 */
package com.telralix.nexus.git.utils.repository;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RepositoryUrlFinderBuilderTest
{
  @TempDir
  Path dir;

  @Test
  void findsUrlInEnvironmentOrOriginOfRepository() throws Exception {
    try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
      StoredConfig config = git.getRepository().getConfig();
      config.setString("remote", "origin", "url", "https://git.example.com/team/app.git");
      config.save();
    }

    RepositoryUrlFinder finder = new RepositoryUrlFinderBuilder().withEnvironmentVariableDefault()
        .withGitRepoAtPath(dir.resolve(".git").toString()).withEnvironmentOverride(Map.of("GIT_URL", " ")).build();
    assertEquals(Optional.of("https://git.example.com/team/app"), finder.tryGetRepositoryUrl());

    finder = new RepositoryUrlFinderBuilder().withEnvironmentVariableNamed("CI_REPO")
        .withEnvironmentOverride(Map.of("CI_REPO", "https://token@git.example.com/other.git")).withFallBack("none").build();
    assertEquals(Optional.of("https://git.example.com/other"), finder.tryGetRepositoryUrl());
  }
}
