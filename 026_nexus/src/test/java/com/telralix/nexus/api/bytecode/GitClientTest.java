package com.telralix.nexus.api.bytecode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both clients against a bare repository on disk reached by a file:// URL (ProcessGitClient needs git on the path).
 */
class GitClientTest
{
  @TempDir
  Path dir;

  private String remote;

  @BeforeEach
  void createRemote() throws Exception {
    File bare = dir.resolve("remote.git").toFile();
    // Naming the initial branch main keeps the branch name independent of the default that init
    // would otherwise choose.
    Git.init().setBare(true).setInitialBranch("main").setDirectory(bare).call().close();
    Path seed = dir.resolve("seed");
    try (Git git = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(seed.toFile()).call()) {
      Files.writeString(seed.resolve("pom.xml"), "<project/>");
      Files.writeString(seed.resolve("README.md"), "readme");
      git.add().addFilepattern(".").call();
      git.commit().setMessage("initial").setAuthor("seed", "s@example.com").setCommitter("seed", "s@example.com")
          .setSign(false).call();
      // Pushing HEAD explicitly to refs/heads/main gives the bare remote the main branch that the
      // tests clone.
      git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
    }
    remote = "file://" + bare.getAbsolutePath();
  }

  /**
   * Lists the remote's heads and returns the commit id of the named branch, or null if there is no
   * such branch.
   */
  private String remoteHead(final String branch) throws Exception {
    for (Ref ref : Git.lsRemoteRepository().setRemote(remote).setHeads(true).call()) {
      if (ref.getName().equals("refs/heads/" + branch)) {
        return ref.getObjectId().name();
      }
    }
    return null;
  }

  private void cloneBranchCommitPush(final GitClient client, final File work) throws Exception {
    String head = client.cloneOrUpdate(work, "main");
    assertEquals(remoteHead("main"), head);
    // A second call on the existing clone must update it rather than fail, and with no new remote
    // commits HEAD stays the same.
    assertEquals(head, client.cloneOrUpdate(work, "main"));

    // Creating a branch adds no commit, so the returned HEAD equals the cloned one.
    assertEquals(head, client.createBranch(work, "feature"));
    Files.writeString(work.toPath().resolve("pom.xml"), "<project><version>2</version></project>");
    String commit = client.commit(work, "bot", "bot@example.com", "bump version");
    // Push returns HEAD after pushing, which must be the commit just made, and the remote's
    // feature branch must then point at it.
    assertEquals(commit, client.push(work));
    assertEquals(commit, remoteHead("feature"));
  }

  @Test
  void jgitClientClonesBranchesCommitsAndPushes() throws Exception {
    cloneBranchCommitPush(new JGitClient(remote, "token"), Files.createDirectories(dir.resolve("work")).toFile());
  }

  @Test
  void processClientChecksOutOnlyPomFiles() throws Exception {
    File work = Files.createDirectories(dir.resolve("work")).toFile();

    cloneBranchCommitPush(new ProcessGitClient(remote, "token"), work);

    assertTrue(new File(work, "pom.xml").isFile());
    assertFalse(new File(work, "README.md").exists());
  }

  @Test
  void clientsRefuseMissingRepositoriesAndExistingBranches() throws Exception {
    File empty = Files.createDirectories(dir.resolve("empty")).toFile();
    for (GitClient client : new GitClient[] {new JGitClient(remote, "token"), new ProcessGitClient(remote, "token")}) {
      // A target directory that does not exist fails validation with IllegalArgumentException
      // before any git work.
      assertThrows(IllegalArgumentException.class, () -> client.cloneOrUpdate(new File(empty, "missing"), "main"));
      // The empty directory holds no repository, so push must fail; any exception type is accepted
      // here.
      assertThrows(Exception.class, () -> client.push(empty));
    }
    GitClient client = new ProcessGitClient(remote, "token");
    File work = Files.createDirectories(dir.resolve("work")).toFile();
    client.cloneOrUpdate(work, "main");
    // Branch main already exists after the clone, so creating it again is refused.
    assertThrows(GitOperationException.class, () -> client.createBranch(work, "main"));
    // The fresh clone has no changes, so there is nothing to commit and the client fails.
    assertThrows(GitOperationException.class, () -> client.commit(work, "bot", "bot@example.com", "nothing changed"));
    // A blank email is refused as an illegal argument rather than as a git failure.
    assertThrows(IllegalArgumentException.class, () -> client.commit(work, "bot", " ", "no email"));
    // The work directory already holds a clone of the original URL, and a client for a different
    // URL is expected to refuse it with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new ProcessGitClient(remote + "x", "token").cloneOrUpdate(work, "main"));
  }
}
