/*
 * Test fixture building a bare remote with one seeded commit: a bare repository is created in the
 * given directory, cloned into a seed work tree, given the two files, committed and pushed to
 * main. It answers the remote's file URL for tests to clone.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;

/**
 * A bare repository on disk, reached by a file:// URL, with branch main holding pom.xml and README.md.
 */
final class GitTestRepositories
{
  private GitTestRepositories() {
  }

  static String createRemote(final Path dir) throws Exception {
    File remote = dir.resolve("remote.git").toFile();
    Git.init().setBare(true).setInitialBranch("main").setDirectory(remote).call().close();
    Path seed = dir.resolve("seed");
    try (Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(seed.toFile()).call()) {
      Files.writeString(seed.resolve("pom.xml"), "<project/>");
      Files.writeString(seed.resolve("README.md"), "readme");
      git.add().addFilepattern(".").call();
      // Signing is turned off so the commit does not rely on the machine's git signing settings.
      git.commit().setMessage("initial").setAuthor("seed", "seed@example.com").setCommitter("seed", "seed@example.com")
          .setSign(false).call();
      git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
    }
    return "file://" + remote.getAbsolutePath();
  }
}
