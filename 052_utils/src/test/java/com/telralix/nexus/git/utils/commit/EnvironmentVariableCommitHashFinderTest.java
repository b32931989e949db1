package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.Environment;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnvironmentVariableCommitHashFinderTest
{
  @Test
  void readsNamedVariableOrGitCommit() {
    Environment environment = new Environment();
    environment.override(Map.of("GIT_COMMIT", "abc", "BUILD_SHA", "def"));

    assertEquals(Optional.of("abc"), new EnvironmentVariableCommitHashFinder(environment, " ").tryGetCommitHash());
    assertEquals(Optional.of("def"), new EnvironmentVariableCommitHashFinder(environment, "BUILD_SHA").tryGetCommitHash());
    assertEquals("environment variable BUILD_SHA", new EnvironmentVariableCommitHashFinder(environment, "BUILD_SHA").getDescription());
  }
}
