package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.Environment;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RepositoryUrlFinderTest
{
  @Test
  void findsSanitizedUrlInEnvironment() {
    Environment environment = new Environment();
    environment.override(Map.of("GIT_URL", "https://user:pass@git.example.com/team/app.git", "CI_URL", " "));

    assertEquals(Optional.of("https://git.example.com/team/app"),
        new EnvironmentVariableRepositoryUrlFinder(environment).tryGetRepositoryUrl());
    assertEquals(Optional.empty(), new EnvironmentVariableRepositoryUrlFinder(environment, "CI_URL").tryGetRepositoryUrl());
  }

  @Test
  void urlsLoseOrMaskTheirCredentials() {
    assertEquals("ssh://git.example.com/app.git", RepositoryUrlFinderUtils.sanitizeUrl("ssh://git@git.example.com/app.git"));
    assertEquals("git@git.example.com:team/app.git", RepositoryUrlFinderUtils.sanitizeUrl("git@git.example.com:team/app.git"));
    assertEquals("https://****:****@git.example.com/app.git",
        RepositoryUrlFinderUtils.maskCredentialsFromUrl("https://user:pass@git.example.com/app.git"));
    assertThrows(IllegalArgumentException.class, () -> RepositoryUrlFinderUtils.sanitizeUrl(" "));
  }
}
