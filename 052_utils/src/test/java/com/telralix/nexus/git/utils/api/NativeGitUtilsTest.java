package com.telralix.nexus.git.utils.api;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs git on the path (a Unix-like system).
 */
class NativeGitUtilsTest
{
  @Test
  void shellCommandQuotesEveryArgument() {
    WithShellNativeGitUtils utils = new WithShellNativeGitUtils();

    assertEquals(List.of("/bin/sh", "-c", "'git' 'commit' '-m' 'it'\\''s $HOME'"),
        utils.createCommandList(null, List.of("commit", "-m", "it's $HOME")));
    assertEquals("\"<>\"", utils.getOSSpecificDefaultEmail(false));
    assertThrows(IllegalArgumentException.class, () -> utils.createCommandList("git", List.of("a\"b")));
  }

  @Test
  void directCommandPassesArgumentsAsGiven() {
    WithoutShellNativeGitUtils utils = new WithoutShellNativeGitUtils();

    assertEquals(List.of("git", "commit", "-m", "it's $HOME"), utils.createCommandList(null, List.of("commit", "-m", "it's $HOME")));
    assertThrows(IllegalArgumentException.class, () -> utils.createCommandList("git", List.of("a\"b")));
  }

  @Test
  void gitIsAvailableOnlyAsAnExistingAbsoluteGitExecutable() {
    for (NativeGitUtils utils : List.of(new WithShellNativeGitUtils(), new WithoutShellNativeGitUtils())) {
      assertTrue(utils.isNativeGitAvailable(30, null));
      assertFalse(utils.isNativeGitAvailable(30, "git"));
      assertFalse(utils.isNativeGitAvailable(30, "/nonexistent/git"));
      assertFalse(utils.isNativeGitAvailable(30, "/bin/sh"));
    }
  }
}
