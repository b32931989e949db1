/*
 * Keeps local working copies of one remote Git repository in step with it using JGit. Every clone,
 * fetch, push and ls-remote call uses username/token credentials that the constructor builds once.
 * cloneOrPullRepository clones into an empty directory when the target holds no usable repository.
 * Otherwise it checks that the existing clone's origin URL matches, forces a fetch refspec that
 * covers all branches, cleans, fetches and hard-resets to the remote branch or to a given commit.
 * Branching, committing, pushing and merge-base lookup need an existing repository in the target,
 * and they wrap JGit and IO failures in GitException. Commits are GPG-signed whenever a signing
 * key was supplied.
 */
package com.telralix.nexus.git.utils.api;

import com.telralix.nexus.git.utils.GitBranchNameValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of JGit methods for cloning, fetching, and updating local repositories.
 */
public class JGitApi
    implements GitApi
{
  private static final Logger log = LoggerFactory.getLogger(JGitApi.class);

  /**
   * Time in seconds to wait before timeout for commands that interact with repo
   */
  private final int timeout;

  /**
   * Compared as an exact string with remote.origin.url of an existing clone, so URLs that differ
   * only by a trailing slash or a .git suffix are treated as different repositories.
   */
  private final String repositoryUrl;

  /**
   * Built once in the constructor and shared by clone, fetch, push and ls-remote; local-only
   * commands do not use it.
   */
  private final CredentialsProvider credentialsProvider;

  /**
   * A non-empty value turns on signing for every commit made through this instance.
   */
  private final String gpgSigningKey;

  /**
   * Passed to commits only when a signing key is set and the array has at least one char.
   */
  private final char[] gpgPassphrase;

  /**
   * With JGitApi(url, token), authentication uses this name as the user and the token as the
   * password.
   */
  static final String OAUTH2_USER = "oauth2";

  /**
   * A null or empty URL or token fails at once with a Validate exception. The timeout is not
   * range-checked, and only cloneRepo uses it.
   */
  public JGitApi(final int timeout, final String repositoryUrl, final String token, final String username,
                 final String gpgSigningKey, final char[] gpgPassphrase) {
    this.timeout = timeout;
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");

    Validate.notEmpty(token, "Token is required");
    this.gpgSigningKey = gpgSigningKey;
    this.gpgPassphrase = gpgPassphrase;

    // A null or empty username selects the oauth2 user; the token is the password in both
    // branches.
    if (StringUtils.isNotEmpty(username)) {
      log.debug("Username '{}' was detected, using username/password authentication for {}", username, repositoryUrl);
      credentialsProvider = new UsernamePasswordCredentialsProvider(username, token);
    }
    else {
      log.debug("No username was detected, using OAuth token authentication for {}", repositoryUrl);
      credentialsProvider = new UsernamePasswordCredentialsProvider(OAUTH2_USER, token);
    }
    log.debug("Created JGitApi for repository '{}'.", repositoryUrl);
  }

  public JGitApi(final int timeout, final String repositoryUrl, final String token, final String username) {
    this(timeout, repositoryUrl, token, username, null, null);
  }

  /**
   * Uses a default timeout of 300 seconds.
   */
  public JGitApi(final String repositoryUrl, final String token, final String username) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username);
  }

  public JGitApi(
      final String repositoryUrl,
      final String token,
      final String username,
      final String gpgSigningKey,
      final char[] gpgPassphrase) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username, gpgSigningKey, gpgPassphrase);
  }

  /**
   * Defaults to oauth2 representing username.
   */
  public JGitApi(final String repositoryUrl, final String token) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, null);
  }

  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    // The branch name is validated before the target directory is examined or changed.
    GitBranchNameValidator.validate(branch);
    return internalCloneOrPullRepository(target, branch, null);
  }

  @Override
  public String cloneOrPullRepository(final File target, final String branch, final String commitHash)
      throws GitException {
    GitBranchNameValidator.validate(branch);
    enforceCommitHash(commitHash, "Invalid commit hash provided");
    return internalCloneOrPullRepository(target, branch, commitHash);
  }

  /**
   * A null commitHash means follow the branch tip; otherwise the result is HEAD detached at that
   * commit.
   */
  private String internalCloneOrPullRepository(final File target, final String branch, final String commitHash)
      throws GitException
  {
    validateTarget(target);
    Validate.notEmpty(branch, "Branch is required");
    // findRepository returns null when target has no .git directory, or after it has wiped target
    // because .git could not be opened, and both cases fall through to a fresh clone. Java skips
    // close for a null resource, and a found repository is closed once cleanResetAndPull returns.
    try (Repository repository = findRepository(target)) {
      if (repository != null) {
        return cleanResetAndPull(repository, branch, commitHash);
      }
    }
    return cloneRepo(target, branch, commitHash);
  }

  @Override
  public String branch(final File target, final String branchName) throws GitException {
    GitBranchNameValidator.validate(branchName);
    // findExistingRepository throws IllegalStateException rather than GitException when target
    // holds no repository.
    try (Repository repository = findExistingRepository(target); Git git = Git.open(repository.getDirectory())) {
      if (branchExists(branchName, git)) {
        throw new GitException("Branch already exists: " + branchName);
      }
      // Creates the branch at the current HEAD and checks it out; the returned id is the commit
      // that the new branch points at.
      final Ref ref = git.checkout().setName(branchName).setCreateBranch(true).call();
      return ref.getObjectId().name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to create branch: " + branchName, e);
    }
  }

  @Override
  public String commit(final File target, final String username, final String email, final String message)
      throws GitException
  {
    // An empty email is replaced by the literal "<>", while a null email is passed on unchanged.
    final String authorEmail = "".equals(email) ? "<>" : email;
    try (Repository repository = findExistingRepository(target); Git git = Git.open(repository.getDirectory())) {
      boolean isGpgConfigured = StringUtils.isNotEmpty(gpgSigningKey);
      // setAll stages modified and deleted tracked files but not new untracked ones.
      // setAllowEmpty(false) makes JGit throw when there is nothing to commit, and that surfaces
      // here as GitException.
      CommitCommand commitCommand = git.commit()
          .setAll(true)
          .setAllowEmpty(false)
          .setAuthor(username, authorEmail)
          .setCommitter(username, authorEmail)
          .setSign(isGpgConfigured)
          .setMessage(message);
      if (isGpgConfigured) {
        commitCommand.setSigningKey(gpgSigningKey);
        // The passphrase provider is attached only for a non-empty passphrase; otherwise no
        // credentials provider is set on the signing commit.
        if (gpgPassphrase != null && gpgPassphrase.length > 0) {
          commitCommand.setCredentialsProvider(new GpgPassphraseProvider(gpgPassphrase));
        }
      }
      final RevCommit revCommit = commitCommand.call();
      return revCommit.name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed commit", e);
    }
  }

  @Override
  public String getCommonAncestorCommit(final File target, final String branchOne, final String branchTwo)
      throws GitException
  {
    GitBranchNameValidator.validate(branchOne);
    GitBranchNameValidator.validate(branchTwo);
    // Both names are resolved as remote-tracking refs under origin, so they must have been
    // fetched; branches that exist only locally are not found.
    try (Repository repository = findExistingRepository(target); RevWalk walk = new RevWalk(repository)) {
      walk.reset();

      // parse branch one
      ObjectId branchOneId = repository.resolve("refs/remotes/origin/" + branchOne);
      RevCommit branchOneHeadCommit = walk.parseCommit(branchOneId);

      // parse branch two
      ObjectId branchTwoId = repository.resolve("refs/remotes/origin/" + branchTwo);
      RevCommit branchTwoHeadCommit = walk.parseCommit(branchTwoId);

      //find and return the first ancestor for both branches
      walk.setRevFilter(RevFilter.MERGE_BASE);
      walk.markStart(branchOneHeadCommit);
      walk.markStart(branchTwoHeadCommit);

      RevCommit revCommit = walk.next();
      return revCommit == null ? null : revCommit.name();
    }
    catch (IOException e) {
      throw new GitException("Failed to get common ancestor commit because: " + e.getMessage(), e);
    }
  }

  @Override
  public String push(final File target) throws GitException {
    try (Repository repository = findExistingRepository(target); Git git = Git.open(repository.getDirectory())) {
      // No remote or refspec is set, so JGit's push defaults decide what is sent.
      Iterable<PushResult> pushResultIterable = git.push().setCredentialsProvider(credentialsProvider).call();

      for (PushResult pushResult : pushResultIterable) {
        for (RemoteRefUpdate remoteRefUpdate : pushResult.getRemoteUpdates()) {
          final RemoteRefUpdate.Status status = remoteRefUpdate.getStatus();
          // The first update whose status is neither OK nor UP_TO_DATE, for example a rejected
          // non-fast-forward, aborts with that status in the message.
          if (!RemoteRefUpdate.Status.OK.equals(status) && !RemoteRefUpdate.Status.UP_TO_DATE.equals(status)) {
            throw new GitException("Failed to push with status: " + status);
          }
        }
      }
      // Reports the local HEAD commit id, not an id read back from the remote.
      return git.getRepository().findRef("HEAD").getObjectId().name();
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed push", e);
    }
  }

  @Override
  public Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException {
    try {
      Map<String, Ref> refMap = Git.lsRemoteRepository()
          .setRemote(repositoryUrl)
          .setCredentialsProvider(credentialsProvider)
          .setHeads(true)
          .callAsMap();
      Map<String, String> result = new HashMap<>();
      refMap.forEach((k, v) ->
          result.put(k.substring("refs/heads/".length()), v.getObjectId().getName()));
      return result;
    }
    catch (GitAPIException e) {
      throw new GitException("Failed to get head commits for all branches", e);
    }
  }

  private String cloneRepo(final File target, final String branch, final String commitHash) throws GitException {
    // isDirEmpty also returns false when the check itself fails, so an unreadable directory blocks
    // the clone as well.
    if (!isDirEmpty(target.toPath())) {
      throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
    }
    // Fetches every branch and checks out the requested one. This is the only command given the
    // timeout.
    try (final Git git = Git.cloneRepository()
        .setURI(repositoryUrl)
        .setCredentialsProvider(credentialsProvider)
        .setBranch(branch)
        .setCloneAllBranches(true)
        .setDirectory(target)
        .setTimeout(timeout)
        .call()) {

      // check out the requested commit
      if (commitHash != null) {
        // The branch tip is checked out first, then a second Git handle on the same directory
        // detaches HEAD at the commit. The hash is returned as given, not re-resolved.
        checkoutCommit(target, commitHash);
        return commitHash;
      }

      return getHeadRef(git);
    }
    catch (IOException | GitAPIException e) {
      String errorMessage =
          "Unable to clone from repoUrl '" + repositoryUrl + "' with branch '" + branch + "'";
      if (commitHash != null) {
        errorMessage += " and commit '" + commitHash + "'";
      }
      errorMessage += ": " + e.getMessage();

      throw new GitException(errorMessage, e);
    }
  }

  private void checkoutCommit(final File target, final String commitHash) throws IOException, GitAPIException {
    try (Git git = Git.open(target)) {
      git.checkout().setName(commitHash).call();
    }
  }

  private String cleanResetAndPull(final Repository repository, final String branch, final String commitHash)
      throws GitException
  {
    // Stops before any change when origin points elsewhere, so a directory cloned from another URL
    // is never cleaned or reset.
    validateRepository(repository);
    try {
      ensureAllBranchesAreFetched(repository);
    }
    catch (IOException e) {
      throw new GitException("Failed check/update git config in directory: " + repository.getDirectory(), e);
    }
    try (final Git git = Git.open(repository.getDirectory())) {

      // clean up any untracked files and directories
      git.clean().setCleanDirectories(true).call();
      // clean removed untracked files and directories with JGit's default of keeping ignored
      // files; tracked edits are left for the hard reset below.
      git.fetch().setCredentialsProvider(credentialsProvider).call();

      if (commitHash == null) {
        // A branch that exists only on origin is created locally; asking to create one that
        // already exists would make checkout fail.
        boolean shouldCreate = !localBranchExists(branch, git);
        git.checkout().setCreateBranch(shouldCreate).setName(branch).call();
        // The hard reset discards local commits and edits, so the branch ends equal to origin's
        // tip as just fetched.
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + branch).call();
      }
      else {
        // With a commit given, HEAD is detached at it, and the branch argument plays no further
        // part beyond validation.
        git.checkout().setName(commitHash).call();
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef(commitHash).call();
      }

      // without a requested commit hash, report the current HEAD
      if (commitHash == null) {
        final Ref ref = git.getRepository().findRef("HEAD");
        return ref.getObjectId().name();
      }

      return commitHash;
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to reset and pull in directory: " + repository.getDirectory(), e);
    }
  }

  private boolean localBranchExists(final String branch, final Git git) throws GitAPIException {
    List<String> branchList = git.branchList().call().stream()
        .map(Ref::getName)
        .collect(Collectors.toList());
    // Compares full ref names, so only local branches can match.
    return branchList.contains("refs/heads/" + branch);
  }

  private void ensureAllBranchesAreFetched(final Repository repository) throws IOException {
    final String expectedRefSpecs = "+refs/heads/*:refs/remotes/origin/*";
    final StoredConfig config = repository.getConfig();
    String configString = config.getString("remote", "origin", "fetch");
    // Writes the file only when the value differs. setString leaves a single fetch line, replacing
    // any others under remote origin.
    if (!expectedRefSpecs.equals(configString)) {
      config.setString("remote", "origin", "fetch", expectedRefSpecs);
      config.save();
    }
  }

  /**
   * Validates configured {@code remote.origin.url} points to the same repository that was given in constructor
   *
   * @param repository to validate
   * @throws GitException in case repository url was set in a different remote url than expected.
   */
  private void validateRepository(final Repository repository) throws GitException {
    String remoteUrl = repository.getConfig().getString("remote", "origin", "url");

    if (remoteUrl == null) {
      throw new GitException("The repository does not have a remote url configured");
    }
    if (!remoteUrl.equals(repositoryUrl)) {
      throw new GitException("This repository is configured for a different remote url: " + remoteUrl +
          " than the one specified: " + repositoryUrl);
    }
  }

  private Repository findExistingRepository(final File target) {
    Repository repository = findRepository(target);
    if (repository == null) {
      throw new IllegalStateException("No repository present in target directory: " + target.getAbsolutePath());
    }
    return repository;
  }

  /**
   * Returns null when target has no .git directory or when opening it fails; in the failure case
   * the directory's contents have already been deleted.
   */
  Repository findRepository(final File target) {
    FileRepositoryBuilder builder;
    final File dotGitDir = new File(target, ".git");
    if (!dotGitDir.isDirectory()) {
      return null;
    }

    try {
      builder = new FileRepositoryBuilder();
      builder.setGitDir(dotGitDir);
      // With setMustExist, a .git directory that is not a valid repository makes build throw
      // instead of returning an unusable handle.
      builder.setMustExist(true);
      return builder.build();
    }
    catch (Exception e) {
      // Any failure to open wipes everything inside target, including .git, so the caller then
      // clones afresh. An error while cleaning escapes as UncheckedIOException.
      log.error(e.getMessage(), e);
      cleanDirectory(target);
    }

    return null;
  }

  private void cleanDirectory(final File dir) {
    try {
      FileUtils.cleanDirectory(dir);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String getHeadRef(final Git git) throws IOException {
    return git.getRepository().findRef("HEAD").getObjectId().name();
  }

  private boolean branchExists(final String branchName, final Git git) throws GitAPIException {
    return git.branchList()
        .setListMode(ListBranchCommand.ListMode.ALL)
        .call()
        .stream()
        .anyMatch(ref -> {
          final String fullBranch = ref.getName();
          // Only local refs lose their prefix; a remote-tracking ref such as refs/remotes/origin/x
          // keeps it and never equals a bare branch name.
          final String branch = fullBranch.replaceAll("refs/heads/", "");
          return branch.equals(branchName);
        });
  }

  @Override
  public boolean isDirEmpty(final Path directory) {
    try {
      // An IOException from the interface default is logged here and treated as not empty.
      return GitApi.super.isDirEmpty(directory);
    }
    catch (IOException e) {
      log.error("Failed to test if directory was empty: {}", directory, e);
      return false;
    }
  }
}
