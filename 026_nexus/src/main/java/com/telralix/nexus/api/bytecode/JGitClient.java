/*
 * Performs clone-or-update, branch creation, commit and push on a local working copy through the
 * JGit library, against one remote URL and one token credential fixed at construction. Each public
 * method locates the repository by the .git folder under the given directory, opens a Git handle
 * on it and closes both when done. JGit and I/O failures are rethrown as GitOperationException. An
 * existing copy must have its origin set to the configured URL and is forced to match
 * origin/<branch>, while a new clone requires an empty target directory.
 */
package com.telralix.nexus.api.bytecode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.Validate.isTrue;
import static org.apache.commons.lang3.Validate.notEmpty;

public class JGitClient
    implements GitClient
{

  private static final Logger log = LoggerFactory.getLogger(JGitClient.class);

  /**
   * Network timeout in seconds for clone and pull; it is 300 when the two-argument constructor is
   * used.
   */
  private final int timeoutSeconds;

  private final String repoUrl;

  /**
   * Built once from the token and shared by clone, fetch, pull and push.
   */
  private final CredentialsProvider credentials;

  public JGitClient(final int timeoutSeconds, final String repoUrl, final String token) {
    this.timeoutSeconds = timeoutSeconds;
    this.repoUrl = notEmpty(repoUrl, "Repository url is required");
    notEmpty(token, "Token is required");
    // Make sure we leave the password null or empty
    credentials = new UsernamePasswordCredentialsProvider(token, "");
  }

  public JGitClient(final String repoUrl, final String token) {
    this(300, repoUrl, token);
  }

  /**
   * If a repository is already present in the target path, will update the branch and return the new HEAD.
   * If a repository is not present, will clone the branch into the given path and return the new HEAD
   *
   * @throws GitOperationException - This exception does not guarantee the repository state so
   *                                 callers should assume the state is undefined unless the method has returned without exceptions
   */
  @Override
  public String cloneOrUpdate(final File path, final String branch) throws GitOperationException {
    validateDirectory(path);
    notEmpty(branch, "Branch is required");

    // A readable .git folder under path selects the update path; anything else, including one that
    // cannot be opened, counts as absent and leads to a fresh clone, which then requires an empty
    // directory.
    final Optional<Repository> optional = findRepository(path);
    if (optional.isPresent()) {
      // The try-with-resources closes the Repository opened by findRepository once resetAndPull
      // returns or throws.
      try (Repository repo = optional.get()) {
        return resetAndPull(repo, branch);
      }
    }
    else {
      return cloneRepository(path, branch);
    }
  }

  @Override
  public String createBranch(final File repository, final String branch) throws GitOperationException {
    // openRepository throws IllegalStateException, not GitOperationException, when path holds no
    // repository; a second Git handle is opened on the same .git folder, and both are closed.
    try (Repository repo = openRepository(repository); Git git = Git.open(repo.getDirectory())) {
      if (branchExists(branch, git)) {
        throw new GitOperationException("Branch already exists: " + branch);
      }
      // Creates the branch from the current HEAD and checks it out, so the returned id is the
      // commit that HEAD already pointed to.
      return git.checkout().setName(branch).setCreateBranch(true).call().getObjectId().name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitOperationException("Failed to create branch: " + branch, e);
    }
  }

  @Override
  public String commit(final File repository, final String username, final String email, final String message)
      throws GitOperationException {
    try (Repository repo = openRepository(repository); Git git = Git.open(repo.getDirectory())) {
      // setAll(true) stages modified and deleted tracked files, so untracked files are left out;
      // setAllowEmpty(false) makes JGit refuse a commit that changes nothing, and that refusal
      // surfaces as GitOperationException.
      CommitCommand command = git.commit()
          .setAll(true)
          .setAllowEmpty(false)
          .setAuthor(username, email)
          .setCommitter(username, email)
          .setSign(false)
          .setMessage(message);
      return command.call().name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitOperationException("Failed commit", e);
    }
  }

  @Override
  public String push(final File repository) throws GitOperationException {
    try (Repository repo = openRepository(repository); Git git = Git.open(repo.getDirectory())) {
      PushCommand command = git.push().setCredentialsProvider(credentials);
      Iterable<PushResult> results = command.call();
      // Every ref update of every push result must be OK or UP_TO_DATE; the first other status,
      // such as a rejected non-fast-forward, aborts with that status in the message.
      for (PushResult result : results) {
        Collection<RemoteRefUpdate> remoteUpdates = result.getRemoteUpdates();
        for (RemoteRefUpdate update : remoteUpdates) {
          RemoteRefUpdate.Status status = update.getStatus();
          if (!RemoteRefUpdate.Status.OK.equals(status) && !RemoteRefUpdate.Status.UP_TO_DATE.equals(status)) {
            throw new GitOperationException("Failed to push with status: " + status);
          }
        }
      }
      // Returns the local HEAD id, not an id read back from the remote.
      return git.getRepository().findRef(Constants.HEAD).getObjectId().name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitOperationException("Failed push", e);
    }
  }

  private String cloneRepository(final File path, final String branch) throws GitOperationException {
    // isEmptyDirectory reports false when the directory cannot be read, so an unreadable target
    // also fails here with IllegalStateException.
    if (!isEmptyDirectory(path.toPath())) {
      throw new IllegalStateException("Target directory for new clone is not empty: " + path.getAbsolutePath());
    }

    // Clones only the requested branch into path, under the configured timeout.
    try (Git repo = Git.cloneRepository()
        .setURI(repoUrl)
        .setCredentialsProvider(credentials)
        .setBranch(branch)
        .setCloneAllBranches(false)
        .setDirectory(path)
        .setTimeout(timeoutSeconds)
        .call()) {
      // validate branch exists
      if (!branchExists(branch, repo)) {
        throw new GitOperationException("Branch '" + branch + "' does not exist");
      }
      return getHeadCommit(repo);
    }
    catch (IOException | GitAPIException e) {
      throw new GitOperationException("Unable to clone from repoUrl '" + repoUrl + "' with branch '" + branch + "'", e);
    }
  }

  private String resetAndPull(final Repository repo, final String branch) throws GitOperationException {
    // Runs before anything changes, so a copy tied to another remote is rejected with
    // IllegalArgumentException before clean deletes any of its files.
    validateRemote(repo);

    try (Git git = Git.open(repo.getDirectory())) {
      // Removes untracked files and directories so they cannot collide with the checkout and reset
      // that follow.
      git.clean().setCleanDirectories(true).call();

      // Switching to the branch first makes the pull update that branch.
      git.checkout().setName(branch).call();

      git.fetch().setCredentialsProvider(credentials).call();

      git.pull().setCredentialsProvider(credentials).setTimeout(timeoutSeconds).call();

      // The hard reset to origin/<branch> makes the local branch and working tree match the
      // fetched remote state exactly, discarding local commits and any merge the pull produced.
      git.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + branch).call();

      return git.getRepository().findRef(Constants.HEAD).getObjectId().name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitOperationException("Failed to reset and pull in directory: " + repo.getDirectory(), e);
    }
  }

  private void validateRemote(final Repository repository) {
    // Compares the exact remote.origin.url string, so a URL that differs only by a trailing .git
    // counts as a different remote.
    String remote = repository.getConfig().getString("remote", "origin", "url");
    isTrue(remote.equals(repoUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s", remote, repoUrl);
  }

  private Repository openRepository(final File path) {
    return findRepository(path).orElseThrow(
        () -> new IllegalStateException("No repository present in target directory: " + path.getAbsolutePath()));
  }

  private Optional<Repository> findRepository(final File path) {
    try {
      // setMustExist(true) makes build throw IOException when path/.git is not a repository, and
      // that is mapped to an empty Optional; the caller must close a returned Repository.
      return Optional.of(
          new FileRepositoryBuilder()
              .setGitDir(new File(path, Constants.DOT_GIT))
              .setMustExist(true)
              .build());
    }
    catch (IOException e) {
      return Optional.empty();
    }
  }

  private String getHeadCommit(final Git git) throws IOException {
    Ref ref = git.getRepository().findRef(Constants.HEAD);
    return ref.getObjectId().name();
  }

  private boolean branchExists(final String branch, final Git git) throws GitAPIException {
    // Lists both local and remote-tracking refs and strips refs/heads/ before comparing, so
    // refs/heads/main matches main, while refs/remotes/origin/main keeps its prefix and does not.
    return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream()
        .anyMatch(r -> r.getName().replaceAll("refs/heads/", "").equals(branch));
  }

  @Override
  public boolean isEmptyDirectory(final Path directory) {
    try {
      // Delegates to the GitClient default and turns its IOException into false after logging, so
      // callers treat an unreadable directory as non-empty.
      return GitClient.super.isEmptyDirectory(directory);
    }
    catch (IOException e) {
      log.error("Failed to test if directory was empty: {}", directory, e);
      return false;
    }
  }

}
