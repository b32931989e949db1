/*
 * Tests JGitApi against a local bare remote made fresh before each test in a JUnit temporary
 * directory. One test follows the normal path of clone, pull again, branch, commit, push and
 * comparing branch heads. The other checks that invalid branch names, extra arguments, missing
 * directories, a work tree of another remote and a non-empty directory are refused, and that a
 * refused directory keeps its files.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JGitApiTest
{
  @TempDir
  Path dir;

  private String remote;

  private JGitApi api;

  @BeforeEach
  void createRemote() throws Exception {
    remote = GitTestRepositories.createRemote(dir);
    api = new JGitApi(remote, "token");
  }

  private File emptyDir(final String name) throws Exception {
    return Files.createDirectories(dir.resolve(name)).toFile();
  }

  @Test
  void clonesBranchesCommitsAndPushes() throws Exception {
    File work = emptyDir("work");
    String head = api.cloneOrPullRepository(work, "main");
    assertEquals(api.getHeadCommitsForAllBranches(remote).get("main"), head);
    // Pulling an unchanged clone again must answer the same head commit.
    assertEquals(head, api.cloneOrPullRepository(work, "main"));

    // A new branch starts at the current head, so branch answers that commit.
    assertEquals(head, api.branch(work, "feature"));
    Files.writeString(work.toPath().resolve("pom.xml"), "<project><version>2</version></project>");
    // The commit is made with an empty email and must still succeed; push then answers the commit
    // it pushed.
    String commit = api.commit(work, "bot", "", "bump version");
    assertEquals(commit, api.push(work));

    Map<String, String> heads = api.getHeadCommitsForAllBranches(remote);
    assertEquals(commit, heads.get("feature"));
    api.cloneOrPullRepository(work, "main");
    // Feature holds one commit on top of main's head, so that head is the common ancestor of the
    // two branches.
    assertEquals(head, api.getCommonAncestorCommit(work, "main", "feature"));
  }

  @Test
  void refusesBadInputAndOtherRepositories() throws Exception {
    File work = emptyDir("work");
    // A branch name starting with a dash must be refused before it can reach git as an option.
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(work, "--upload-pack=evil"));
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(work, "main", "abc"));
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(new File(dir.toFile(), "none"), "main"));

    api.cloneOrPullRepository(work, "main");
    assertThrows(GitException.class, () -> api.branch(work, "main"));
    assertThrows(GitException.class, () -> api.commit(work, "bot", "bot@example.com", "nothing changed"));
    // A work tree cloned from this remote is not pulled through an API set up for another URL; the
    // mismatch raises GitException.
    assertThrows(GitException.class, () -> new JGitApi(remote + "-other", "token").cloneOrPullRepository(work, "main"));

    File notEmpty = emptyDir("notEmpty");
    Files.writeString(notEmpty.toPath().resolve("file"), "x");
    assertThrows(IllegalStateException.class, () -> api.cloneOrPullRepository(notEmpty, "main"));
    // The refused clone must leave the existing file in place.
    assertTrue(new File(notEmpty, "file").exists());
  }
}
