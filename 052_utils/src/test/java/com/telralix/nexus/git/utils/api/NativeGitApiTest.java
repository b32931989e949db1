package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs git on the path.
 */
class NativeGitApiTest
{
  @TempDir
  Path dir;

  private String remote;

  private NativeGitApi api;

  @BeforeEach
  void createRemote() throws Exception {
    remote = GitTestRepositories.createRemote(dir);
    api = new NativeGitApi(remote, "secret-token", null);
    api.setTempDirectory(dir.resolve("tmp").toFile());
  }

  @Test
  void clonesSparselyCommitsAndPushes() throws Exception {
    File work = Files.createDirectories(dir.resolve("work")).toFile();

    String head = api.cloneOrPullRepository(work, "main");
    assertTrue(new File(work, "pom.xml").isFile());
    assertFalse(new File(work, "README.md").exists());
    assertEquals(head, api.getHeadCommitsForAllBranches(remote).get("main"));
    assertEquals(head, api.cloneOrPullRepository(work, "main"));

    assertEquals(head, api.branch(work, "feature"));
    Files.writeString(work.toPath().resolve("pom.xml"), "<project><version>2</version></project>");
    String commit = api.commit(work, "bot", "", "bump version");
    assertEquals(commit, api.push(work));
    assertEquals(commit, api.getHeadCommitsForAllBranches(remote).get("feature"));
    assertEquals(head, api.getCommonAncestorCommit(work, "main", "feature"));

    File fresh = Files.createDirectories(dir.resolve("fresh")).toFile();
    api.cloneOrPullRepository(fresh, "main");
    assertEquals(head, api.getCommonAncestorCommit(fresh, "main", "feature"));
  }

  @Test
  void refusesBadInputAndFailuresAreRedacted() throws Exception {
    File work = Files.createDirectories(dir.resolve("work")).toFile();
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(work, "a..b"));
    assertThrows(GitException.class, () -> api.push(work));

    GitException e = assertThrows(GitException.class,
        () -> new NativeGitApi(remote + "-missing", "secret-token", null).cloneOrPullRepository(work, "main"));
    assertFalse(String.valueOf(e.getCause().getMessage()).contains("secret-token"));

    api.cloneOrPullRepository(work, "main");
    assertThrows(GitException.class, () -> api.commit(work, "bot", "bot@example.com", "nothing changed"));
    assertThrows(GitException.class, () -> api.branch(work, "main"));
    assertThrows(IllegalArgumentException.class, () -> new NativeGitApi(remote, "t", null, "git"));
  }
}
