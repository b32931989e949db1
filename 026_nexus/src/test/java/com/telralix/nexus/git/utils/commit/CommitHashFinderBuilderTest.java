/*
 * Checks that a finder built by CommitHashFinderBuilder consults its sources in the order they
 * were added and uses the fallback last. It uses a fresh repository with one empty commit, whose
 * id is the expected hash.
 */
package com.telralix.nexus.git.utils.commit;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class CommitHashFinderBuilderTest
{
  @TempDir
  Path dir;

  @Test
  void triesEnvironmentThenRepositoryThenFallback() throws Exception {
    RevCommit commit;
    try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
      commit = git.commit().setMessage("m").setAuthor("a", "a@example.com").setCommitter("a", "a@example.com")
          .setSign(false).call();
    }
    String gitDir = dir.resolve(".git").toString();

    // The named variable is expected to be unset, so lookup falls through to the repository's HEAD
    // commit.
    CommitHashFinder finder = new CommitHashFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_VARIABLE_X")
        .withGitRepoAtPath(gitDir).withFallBack("unknown").build();
    assertEquals(Optional.of(commit.name()), finder.tryGetCommitHash());

    // The override supplies GIT_COMMIT, the variable the default environment finder reads, and
    // that finder comes first, so "abc" wins over the repository's HEAD.
    finder = new CommitHashFinderBuilder().withEnvironmentVariableDefault().withGitRepoAtPath(gitDir)
        .withEnvironmentOverride(Map.of("GIT_COMMIT", "abc")).build();
    assertEquals(Optional.of("abc"), finder.tryGetCommitHash());

    // No repository exists at this path, so the fallback is returned; the description lists the
    // single jGit finder plus the fallback.
    finder = new CommitHashFinderBuilder().withGitRepoAtPath(dir.resolve("none").toString()).withFallBack("unknown").build();
    assertEquals(Optional.of("unknown"), finder.tryGetCommitHash());
    assertEquals("jGit, fallback unknown", finder.getDescription());
  }

  @Test
  void singleFinderWithoutFallbackIsReturnedAsItIs() {
    CommitHashFinderBuilder builder = new CommitHashFinderBuilder().withEnvironmentVariableDefault();

    // With one finder and no fallback, build returns that finder itself rather than an aggregate
    // around it.
    assertSame(builder.finders.get(0), builder.build());
  }
}
