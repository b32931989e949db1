package com.telralix.nexus.git.utils.branch;

import com.telralix.nexus.git.utils.Environment;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnvironmentVariableBranchNameFinderTest
{
  @Test
  void defaultVariableLosesRemotePrefixNamedOneDoesNot() {
    Environment environment = new Environment();
    environment.override(Map.of("GIT_BRANCH", "origin/feature/x", "BRANCH", "origin/feature/y"));

    assertEquals(Optional.of("feature/x"), new EnvironmentVariableBranchNameFinder(environment).getBranchName());
    assertEquals(Optional.of("origin/feature/y"), new EnvironmentVariableBranchNameFinder(environment, "BRANCH").getBranchName());
  }
}
