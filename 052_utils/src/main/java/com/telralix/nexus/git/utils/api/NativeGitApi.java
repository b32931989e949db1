/*
 * Runs a git executable as child processes against one configured remote repository. It clones the
 * repository into a local directory, or updates a clone already there, with a sparse checkout, and
 * it can also branch, commit (optionally GPG-signed), push, list remote branch heads and find a
 * merge base. Public operations check their inputs, the target's .git directory and the origin
 * remote, then chain private git helpers that each go through runCommand. For every git call
 * runCommand writes a throwaway askpass script that echoes the token and username from environment
 * variables, runs the command with the configured timeout and accepted exit codes, then deletes
 * the script. Process output and exception messages pass through redactToken before they are
 * logged or rethrown, and the directory set by setTempDirectory holds both the helper scripts and
 * the ls-remote working directory.
 */
package com.telralix.nexus.git.utils.api;

import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.model.SupportedManifest;
import com.telralix.nexus.git.utils.GitBranchNameValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import static org.apache.commons.lang3.StringUtils.isAnyBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.Validate.notEmpty;

/**
 * Implementation of {@link GitApi} that runs actual native git commands
 * through the command line.  This currently requires git to be installed.
 *
 * <p>It works on a single git repository and reuses an existing repository
 * in the target directory if it is configured for the same remote url.
 *
 */
public class NativeGitApi implements GitApi {
  public static final String SSH_PREFIX = "ssh://";

  public static final String HTTPS_PREFIX = "https://";

  public static final String HTTP_PREFIX = "http://";

  /**
   * Matches any URL that does not start with "http" and has a colon after its first character, so
   * scp-style remotes such as "git@host:org/repo.git" count as SSH.
   */
  public static final String SSH_REGEX = "^(?!http).*@?.+:.*";

  private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);

  static final Integer EXIT_CODE_SUCCESS = 0;

  /**
   * Accepted only by branchExists, where exit code 128 means the ref is absent rather than a
   * failure.
   */
  private static final Integer EXIT_CODE_FAILURE_128 = 128;

  /**
   * Written to .git/info/sparse-checkout by enableSparseCheckout, so only files matching these
   * patterns are checked out.
   */
  private static final Set<String> SPARSE_CHECKOUT_FILE_PATTERNS = loadSparseCheckoutFilePatterns();

  public static final String URL_SEPARATOR = "/";

  public static final String GIT_SUFFIX = ".git";

  public static final String EMPTY_STRING = "";

  private File tempDir; // The temporary location to place any files not put in a git repository

  private static Set<String> loadSparseCheckoutFilePatterns() {
    // A LinkedHashSet keeps the patterns in insertion order and drops any pattern that also
    // appears in the manifest listing.
    Set<String> tempFileList = new LinkedHashSet<>(SupportedManifest.getListing());

    // Binary-based Artifacts Types
    tempFileList.add("*.csproj");
    tempFileList.add("*.tfplan");

    // Archive Types
    for (String archiveType : new SupportedArchiveTypes().getSupportedArchiveTypes(null)) {
      // Each archive extension becomes a glob, so an extension "zip" adds "*.zip".
      tempFileList.add("*." + archiveType);
    }
    tempFileList.add("*.dll");
    tempFileList.add("*.gem");
    tempFileList.add("*.js");
    tempFileList.add("*.rpm");

    // Build File Types
    tempFileList.add("build.gradle");
    tempFileList.add("gradle.properties");
    tempFileList.add("go.mod");
    tempFileList.add("pyproject.toml");

    // Wrapped as unmodifiable because the set is static and shared by every instance.
    return Collections.unmodifiableSet(tempFileList);
  }

  /**
   * The token-only Windows askpass script prints the token whatever prompt git passes.
   */
  private static final List<String> WINDOWS_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "@echo \"%GIT_TOKEN%\""
  );

  /**
   * Compares the first eight characters of git's prompt argument with "Password" or "Username" and
   * answers with the matching environment variable.
   */
  private static final List<String> WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "@set arg=%~1",
      "@if (%arg:~0,8%)==(Password) echo %GIT_TOKEN%",
      "@if (%arg:~0,8%)==(Username) echo %GIT_USERNAME%"
  );

  /**
   * Unix form of the token-only script, which echoes GIT_TOKEN for every prompt.
   */
  private static final List<String> NIX_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "echo \"$GIT_TOKEN\""
  );

  /**
   * Unix script that picks the answer from the prompt prefix, so "Username for ..." gets
   * GIT_USERNAME and "Password for ..." gets GIT_TOKEN.
   */
  private static final List<String> NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "case \"$1\" in",
      "Username*) echo \"$GIT_USERNAME\" ;;",
      "Password*) echo \"$GIT_TOKEN\" ;;",
      "esac"
  );

  /**
   * Seconds allowed for each git or gpg process before it is stopped with a timeout.
   */
  private final int timeout;

  private final String repositoryUrl;

  /**
   * Stored as a char array and turned back into a String only when runCommand fills the GIT_TOKEN
   * environment entry.
   */
  private final char[] token;

  /**
   * When null or empty, writeCredentialFile picks the token-only script instead of the
   * username-and-token one.
   */
  private final String username;

  private final String gitExecutable;

  /**
   * A non-empty key turns on commit signing in gitCommit, and a non-empty gpgPassphrase is then
   * preset in the agent.
   */
  private final String gpgSigningKey;

  private final String gpgPassphrase;

  private final NativeGitUtilsProvider nativeGitUtilsProvider = new NativeGitUtilsProvider();

  private final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();

  private final MessageLogger nativeGitLogger = new NativeGitMessageLogger();

  /**
   * Every other constructor delegates here, so repository URL and token checks and executable
   * validation happen once.
   */
  public NativeGitApi(
      final int timeout,
      final String repositoryUrl,
      final String token,
      final String username,
      final String gitExecutable,
      final String gpgSigningKey,
      final String gpgPassphrase)
  {
    this.timeout = timeout;
    this.repositoryUrl = notEmpty(repositoryUrl, "Repository url is required");
    // Validate.notEmpty rejects a null token with NullPointerException and an empty one with
    // IllegalArgumentException.
    this.token = notEmpty(token, "Token is required").toCharArray();
    this.username = username;
    // Stores whatever executable path GitExecutableUtils returns after validation, which is also
    // the name logged below.
    this.gitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutable);
    this.gpgSigningKey = gpgSigningKey;
    this.gpgPassphrase = gpgPassphrase;

    log.debug("Created NativeGitApi for repository '{}' using git executable '{}'.", repositoryUrl, this.gitExecutable);
  }

  public NativeGitApi(
      final int timeout,
      final String repositoryUrl,
      final String token,
      final String username,
      final String gitExecutable)
  {
    // Leaves signing off by passing null key and passphrase.
    this(timeout, repositoryUrl, token, username, gitExecutable, null, null);
  }

  public NativeGitApi(
      final String repositoryUrl,
      final String token,
      final String username,
      final String gitExecutable)
  {
    // Uses DEFAULT_TIMEOUT_IN_SECONDS, a constant not declared in this class.
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username, gitExecutable);
  }

  public NativeGitApi(
      final String repositoryUrl,
      final String token,
      final String username,
      final String gitExecutable,
      final String gpgSigningKey,
      final String gpgPassphrase)
  {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username, gitExecutable, gpgSigningKey, gpgPassphrase);
  }

  public NativeGitApi(
      final String repositoryUrl,
      final String token,
      final String username)
  {
    // Passes a null git executable and leaves the choice to validateGitExecutable.
    this(repositoryUrl, token, username, null);
  }

  /**
   * Chooses between updating an existing clone and cloning fresh, depending only on whether target
   * contains a .git directory, and returns the resulting HEAD commit.
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    // The branch name is validated before the target, so a bad name fails before any file system
    // or git work.
    GitBranchNameValidator.validate(branch);
    validateTarget(target);
    notEmpty(branch, "Branch is required");

    if (repositoryExists(target)) {
      return cleanResetAndPull(target, branch);
    }
    else {
      return cloneRepo(target, branch);
    }
  }

  /**
   * Same as the two-argument form but pins the working tree to commitHash, which is then returned
   * as is, without reading HEAD.
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch, final String commitHash) throws GitException {
    GitBranchNameValidator.validate(branch);
    validateTarget(target);
    notEmpty(branch, "Branch is required");

    // Checks the hash format before any git command runs.
    enforceCommitHash(commitHash, "Invalid commit hash provided");
    if (repositoryExists(target)) {
      return cleanResetAndPull(target, branch, commitHash);
    }
    else {
      return cloneRepo(target, branch, commitHash);
    }
  }

  /**
   * Creates and checks out a new local branch and fails with GitException if refs/heads/<branch>
   * already exists.
   */
  @Override
  public String branch(final File target, final String branch) throws GitException {
    GitBranchNameValidator.validate(branch);
    checkRepositoryAndRemoteUrl(target);

    if (branchExists(target, branch)) {
      throw new GitException("Branch already exists: " + branch);
    }

    return gitCreateBranch(target, branch);
  }

  /**
   * Email may be blank, but username and message may not; the commit is refused when the status
   * output is empty.
   */
  @Override
  public String commit(final File target, final String username, final String email, final String message) throws GitException {
    if (isAnyBlank(username, message)) {
      throw new IllegalArgumentException("Parameters username and message are required.");
    }
    checkRepositoryAndRemoteUrl(target);

    if (isCleanRepository(target)) {
      throw new GitException("Nothing to commit, working tree clean.");
    }

    return gitCommit(target, username, email, message);
  }

  @Override
  public String push(final File target) throws GitException {
    checkRepositoryAndRemoteUrl(target);
    return gitPush(target);
  }

  /**
   * Fills the map branch name to head commit from ls-remote output; blank output gives an empty
   * map.
   */
  @Override
  public Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException {
    Map<String, String> result = new HashMap<>();

    // Uses the URL passed in, not the configured repositoryUrl, and needs no local repository.
    String output = gitLsRemote(repositoryUrl);
    if (isNotBlank(output)) {
      processLsRemoteOutput(output, result);
    }

    return result;
  }

  /**
   * Fetches both branches fully, then asks git for the merge base of their origin tracking refs.
   */
  @Override
  public String getCommonAncestorCommit(final File target, final String branchOne, final String branchTwo) throws GitException {
    if (isAnyBlank(branchOne, branchTwo)) {
      throw new IllegalArgumentException("Parameters branchOne and branchTwo are required.");
    }
    GitBranchNameValidator.validate(branchOne);
    GitBranchNameValidator.validate(branchTwo);
    checkRepositoryAndRemoteUrl(target);

    gitFetch(target, branchOne, false);
    gitFetch(target, branchTwo, false);
    String mergeBase = gitMergeBase(target, branchOne, branchTwo);
    // Blank merge-base output means no common ancestor was reported, so null is returned.
    return isBlank(mergeBase) ? null : mergeBase;
  }

  private String gitMergeBase(final File target, final String branchOne, final String branchTwo) throws GitException {
    // Compares remote-tracking refs, which is why both branches are fetched before this call.
    ProcessResult processResult = runCommand(target, NativeGitCommands.MERGE_BASE.with("origin/" + branchOne, "origin/" + branchTwo));
    return processResult.outputUTF8().trim();
  }

  private String gitLsRemote(final String repositoryUrl) throws GitException {
    // ls-remote runs in the temp directory because it needs no working tree.
    File target = getTemporaryTarget();

    ProcessResult processResult = runCommand(target, NativeGitCommands.LS_REMOTE.with(repositoryUrl));
    return processResult.outputUTF8().trim();
  }

  private File getTemporaryTarget() {
    // Falls back to the JVM's java.io.tmpdir when setTempDirectory was never called or was given
    // null.
    return tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * Each line reads "<hash> <ref>", for example "abc123\trefs/heads/main", which gives key "main"
   * and value "abc123".
   */
  private void processLsRemoteOutput(final String output, final Map<String, String> result) {
    String[] lines = output.split("\\r?\\n");

    for (String line : lines) {
      // Redirect warnings that git prints are skipped, so they cannot be parsed as refs.
      if (line.startsWith("warning: redirecting")) {
        continue;
      }
      String[] parts = line.split("\\s+");
      if (parts.length == 2) {
        // substring(11) removes the 11-character prefix "refs/heads/".
        result.put(parts[1].substring(11), parts[0]);
      }
    }
  }

  /**
   * Shared guard for operations that need an existing clone; it may also rewrite the origin URL
   * between HTTP and SSH forms.
   */
  private void checkRepositoryAndRemoteUrl(final File target) throws GitException {
    validateTarget(target);
    if (!repositoryExists(target)) {
      throw new GitException("No repository present in target directory: " + target.getAbsolutePath());
    }
    checkAndUpdateRemoteUrl(target);
  }

  /**
   * Only a .git directory counts; a .git file, as used by worktrees or submodules, is treated as
   * no repository.
   */
  private boolean repositoryExists(final File target) {
    File nestedGitDir = new File(target, ".git");
    if (nestedGitDir.exists() && nestedGitDir.isDirectory()) {
      return true;
    }
    return false;
  }

  private boolean branchExists(final File target, final String branch) throws GitException {
    // Allowing exit code 128 keeps runCommand from throwing when the ref is missing, so the exit
    // value decides the result.
    ProcessResult headExistsResult = runCommand(target, NativeGitCommands.HEAD_EXISTS.with("refs/heads/" + branch),
        Arrays.asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));

    if (headExistsResult.getExitValue() == EXIT_CODE_SUCCESS) {
      return true;
    }

    return false;
  }

  private boolean isCleanRepository(final File target) throws GitException {
    ProcessResult statusResult = runCommand(target, NativeGitCommands.GIT_STATUS.getCommands());
    // Treated as clean only when the status command prints exactly nothing, not even whitespace.
    return EMPTY_STRING.equals(statusResult.outputString());
  }

  private String cleanResetAndPull(
      final File target,
      final String branch) throws GitException
  {
    return cleanResetAndPull(target, branch, null);
  }

  private String cleanResetAndPull(
      final File target,
      final String branch,
      final String commitHash) throws GitException
  {
    // Must run before validateRepository: if origin points at the same repository in the other URL
    // form, it is reset to repositoryUrl so the strict comparison below succeeds.
    checkAndUpdateRemoteUrl(target);
    validateRepository(target);

    // Set sparse checkout
    enableSparseCheckout(target);

    // Clean up leftovers from prior fetches.
    gitClean(target);

    // if there were previous fetches already done but then the configuration changed to fetch all branches
    // ensure we update the fetch configuration
    ensureAllBranchesAreFetched(target);

    // switch to detached checkout
    gitFetch(target, branch, commitHash == null);
    // With no hash the fetch uses the shallow variant and checks out the branch; with a hash it
    // fetches deeply and checks out the hash, detaching HEAD.
    gitCheckout(target, commitHash == null ? branch : commitHash);

    // reset head
    gitReset(target, branch, commitHash);

    // Returns the hash given by the caller when one was pinned, otherwise whatever HEAD resolves
    // to after the hard reset.
    return commitHash == null ? getHeadRef(target) : commitHash;
  }

  private String cloneRepo(
      final File target,
      final String branch) throws GitException
  {
    return cloneRepo(target, branch, null);
  }

  /**
   * Clones without a checkout first so the fetch refspec and sparse patterns are in place before
   * any file is written to the working tree.
   */
  private String cloneRepo(
      final File target,
      final String branch,
      final String commitHash) throws GitException
  {
    try {
      // Refuses to clone into a directory that has content; an IOException while checking becomes
      // GitException.
      if (!isDirEmpty(target.toPath())) {
        throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new GitException("Failed to check if target path '" + target.getAbsolutePath() + "' is empty", e);
    }

    // Clones into "." because runCommand runs git with target as the working directory.
    cloneNoCheckout(target, branch, commitHash == null);
    ensureAllBranchesAreFetched(target);
    enableSparseCheckout(target);
    // The checkout comes last, after the sparse patterns are written, so only matching files are
    // materialised.
    gitCheckout(target, commitHash == null ? branch : commitHash); // switch to detached checkout

    return commitHash == null ? getHeadRef(target) : commitHash;
  }

  /**
   * Fails with IllegalArgumentException from Validate.isTrue when origin, compared ignoring case,
   * differs from the configured URL.
   */
  private void validateRepository(final File target) throws GitException
  {
    ProcessResult getOriginResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(getOriginResult.outputUTF8());
    Validate.isTrue(remoteUrl.equalsIgnoreCase(repositoryUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s",
        remoteUrl,
        repositoryUrl);
  }

  /**
   * Resets the origin fetch refspec to all branches, so a clone made with a narrower refspec can
   * still fetch any branch.
   */
  private void ensureAllBranchesAreFetched(final File target) throws GitException {
    // if there were previous fetches already done but then the configuration changed to fetch all branches ensure we update the fetch configuration
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*"));
  }

  private void gitClean(final File target) throws GitException {
    runCommand(target, NativeGitCommands.CLEAN.getCommands());
  }

  private void gitCheckout(final File target, final String branchOrCommitHash) throws GitException {
    runCommand(target, NativeGitCommands.CHECKOUT.with(branchOrCommitHash));
  }

  private void gitFetch(final File target, final String branch, final boolean shallow) throws GitException {
    if (shallow) {
      runCommand(target, NativeGitCommands.SHALLOW_FETCH.with(branch));
    }
    else {
      runCommand(target, NativeGitCommands.DEEP_FETCH.with(branch));
    }
  }

  /**
   * Without a hash the work tree is reset to origin/<branch>; with one it is reset to that commit,
   * dropping local changes either way.
   */
  private void gitReset(final File target, final String branch, final String commitHash) throws GitException {
    if (commitHash == null) {
      runCommand(target, NativeGitCommands.HARD_RESET.with("origin/" + branch));
    }
    else {
      runCommand(target, NativeGitCommands.HARD_RESET.with(commitHash));
    }
  }

  /**
   * Returns the new HEAD commit, which at this point is the commit the branch was created from.
   */
  private String gitCreateBranch(final File target, final String branch) throws GitException {
    runCommand(target, NativeGitCommands.CREATE_BRANCH_AND_CHECKOUT.with(branch));
    return getHeadRef(target);
  }

  private String getHeadRef(final File target) throws GitException {
    return runCommand(target, NativeGitCommands.HEAD_REF.getCommands()).outputUTF8().trim();
  }

  private void cloneNoCheckout(final File target, final String branch, final boolean shallow) throws GitException {
    if (shallow) {
      runCommand(target, NativeGitCommands.SHALLOW_CLONE.with(branch, repositoryUrl, "."));
    }
    else {
      runCommand(target, NativeGitCommands.DEEP_CLONE.with(branch, repositoryUrl, "."));
    }
  }

  /**
   * Writes the identity and signing settings into the local repository config before each commit,
   * so they stay in the clone afterwards.
   */
  private String gitCommit(final File target, final String username, final String email, final String message) throws GitException {
    configUserEmail( target, email );
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("user.name", username));

    // Signing depends only on a signing key being set; the passphrase is optional and is preset
    // only when non-empty.
    boolean shouldSign = isNotEmpty(gpgSigningKey);

    if (shouldSign) {
      runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("user.signingkey", gpgSigningKey));
      if (isNotEmpty(gpgPassphrase)) {
        presetGpgPassphrase();
      }
    }

    // Sets commit.gpgsign to false explicitly when not signing, so a true value left by an earlier
    // signed commit in the same clone is overwritten.
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("commit.gpgsign", shouldSign ? "true" : "false"));
    runCommand(target, NativeGitCommands.COMMIT.with("-m", message));
    return getHeadRef(target);
  }

  /**
   * Gets the key's keygrip from gpg, then sends the passphrase to the agent with gpg-connect-agent
   * so git can sign without a prompt.
   */
  private void presetGpgPassphrase() throws GitException {
    try {

      String keyGrip = getKeyGrip(gpgSigningKey);
      if (isEmpty(keyGrip)) {
        throw new GitException("Unable to get keyGrip for GPG key: " + gpgSigningKey);
      }

      // The agent's PRESET_PASSPHRASE command takes the passphrase hex-encoded.
      String passphraseHex = toHex(gpgPassphrase);

      String gpgAgentExecutable = OSUtils.isOSWindows() ? "gpg-connect-agent.exe" : "gpg-connect-agent";

      NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
      List<String> presetCommand = nativeGitUtils.createCommandList(
          gpgAgentExecutable,
          Arrays.asList(
              "PRESET_PASSPHRASE " + keyGrip + " -1 " + passphraseHex,
              "/bye"
          )
      );

      // The preset command runs without the git environment or credential script, with the same
      // timeout and no list of accepted exit values.
      new ProcessExecutor()
          .command(presetCommand)
          .timeout(timeout, TimeUnit.SECONDS)
          .readOutput(true)
          .execute();

      log.debug("GPG passphrase preset for key: {}", gpgSigningKey);

    }
    catch (IOException e) {
      throw new GitException("Failed to preset GPG passphrase: " + e.getMessage(), e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GitException("GPG passphrase preset was interrupted: " + e.getMessage(), e);
    }
    catch (TimeoutException e) {
      throw new GitException("GPG passphrase preset timed out: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the value of the first "Keygrip = " line in gpg's secret key listing for keyId, or
   * throws GitException if there is none.
   */
  private String getKeyGrip(final String keyId) throws GitException {
    try {
      String gpgExecutable = OSUtils.isOSWindows() ? "gpg.exe" : "gpg";

      NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
      List<String> command = nativeGitUtils.createCommandList(
          gpgExecutable,
          Arrays.asList(
              "--with-keygrip",
              "--list-secret-keys",
              keyId
          )
      );

      ProcessResult result = new ProcessExecutor()
          .command(command)
          .timeout(timeout, TimeUnit.SECONDS)
          .readOutput(true)
          .execute();

      String output = result.outputUTF8();

      // Lines are trimmed first because gpg indents the keygrip line.
      for (String line : output.split("\r?\n")) {
        String trimmed = line.trim();
        if (trimmed.startsWith("Keygrip = ")) {
          return trimmed.substring("Keygrip = ".length()).trim();
        }
      }

      throw new GitException("Keygrip not found in GPG output for key: " + keyId);
    }
    catch (IOException e) {
      throw new GitException("Failed to get keygrip for GPG key: " + keyId, e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GitException("Get keygrip operation was interrupted for key: " + keyId, e);
    }
    catch (TimeoutException e) {
      throw new GitException("Get keygrip operation timed out for key: " + keyId, e);
    }
  }

  /**
   * Each char becomes two uppercase hex digits of its code, so "ab" gives "6162"; a char above
   * 0xFF gives more than two digits.
   */
  private String toHex(final String passphrase) {
    StringBuilder hex = new StringBuilder();
    for (char c : passphrase.toCharArray()) {
      hex.append(String.format("%02X", (int) c));
    }
    return hex.toString();
  }

  /**
   * Package-visible and returns the process result. Only an exact empty string is replaced by the
   * OS-specific default email; a null email is passed to git unchanged.
   */
  ProcessResult configUserEmail( final File targetDir, String email ) throws GitException {
    if (Objects.equals("", email)) {
      email = nativeGitUtilsProvider.get().getOSSpecificDefaultEmail();
    }

    return runCommand( targetDir, NativeGitCommands.CONFIG_LOCAL.with("user.email", email) );
  }

  private String gitPush(final File target) throws GitException {
    runCommand(target, NativeGitCommands.PUSH.getCommands());
    return getHeadRef(target);
  }

  /**
   * Runs the sparse-checkout git command, then overwrites .git/info/sparse-checkout with the
   * patterns, one per line.
   */
  private void enableSparseCheckout(final File target) throws GitException {
    runCommand(target, NativeGitCommands.SPARSE_CHECKOUT.getCommands());

    File dotGit = new File(target, ".git");
    File info = new File(dotGit, "info");
    File sparse = new File(info, "sparse-checkout");

    try {
      // Creates .git/info if missing, so the write below does not fail on a missing parent
      // directory.
      if (!info.exists()) {
        boolean mkdirs = info.mkdirs();
        log.info("Created .git/info directory as it did not exist. Result: {}", mkdirs);
      }
      Files.write(sparse.toPath(), SPARSE_CHECKOUT_FILE_PATTERNS, StandardCharsets.UTF_8);

    }
    catch (IOException e) {
      throw new GitException("Unable to write sparse checkout file", e);
    }
  }

  private ProcessResult runCommand(final File target, final List<String> command) throws GitException {
    return runCommand(target, command, Collections.singletonList(EXIT_CODE_SUCCESS));
  }

  /**
   * The one place git is launched: the working directory is target, and any exit value outside
   * exitValues is turned into GitException.
   */
  private ProcessResult runCommand(
      final File target,
      final List<String> command,
      final List<Integer> exitValues) throws GitException
  {
    // A new script per call, deleted in the finally block, so no helper file outlives a command,
    // whether it succeeds or fails.
    File credentialFile = writeCredentialFile();

    Map<String, String > environment = new HashMap<>();
    // The token travels only in the child's environment, which the askpass script echoes, and is
    // never part of the command line that is logged.
    environment.put("GIT_TOKEN", new String(token));
    environment.put("GIT_USERNAME", username);
    environment.put("GIT_TERMINAL_PROMPT", "0");
    // Git asks the program named here for credentials; disabling the terminal prompt above keeps
    // git from asking interactively instead.
    environment.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
    environment.put("SSH_ASKPASS", credentialFile.getAbsolutePath());
    environment.put("GIT_SSH_COMMAND", getGitSshCommand());

    NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
    // Prepends the executable to the git arguments; the joined string is used both for trace
    // logging and in error messages.
    List<String> commandWithExecutable = nativeGitUtils.createCommandList(gitExecutable, command);
    String commandMsg = String.join(" ", commandWithExecutable);

    // To link a command to output when tracing even if other commands are running concurrently we add a unique ID
    String execId = UUID.randomUUID().toString();
    log.trace("COMMAND ({}): {}", execId, commandMsg);

    try {
      // zt-exec throws InvalidExitValueException for a disallowed exit code and TimeoutException
      // when the timeout expires; the second is handled by the generic catch below.
      ProcessResult processResult = new ProcessExecutor()
          .command(commandWithExecutable)
          .directory(target)
          .environment(environment)
          .timeout(timeout, TimeUnit.SECONDS)
          .setMessageLogger(nativeGitLogger)
          .exitValues(exitValues.stream().mapToInt(i -> i).toArray())
          .readOutput(true)
          .execute();

      // Output is decoded and redacted only when trace logging is on, keeping that work off the
      // normal path.
      if (log.isTraceEnabled()) {
        String output = processResult.outputUTF8().trim();

        log.trace("OUTPUT ({}): {}", execId, (output.isEmpty()) ? "<no output>" : redactToken(output));
      }

      return processResult;
    }
    catch (InvalidExitValueException e) {
      // Failed output is always logged at debug level with the token redacted, before the
      // exception is wrapped.
      log.debug("OUTPUT ERROR ({}): {}", execId, redactToken(e.getResult().outputUTF8().trim()));
      throw cleanGitException(String.format("Invalid exit code executing command '%s' in path '%s'.",
          commandMsg, target.getAbsolutePath()),
          e
      );
    }
    catch (Exception e) {
      // Any other failure, including timeouts and interruption, is wrapped through
      // cleanGitException so the token is redacted from the cause message.
      throw cleanGitException(String.format("Failed to run command '%s' in path '%s'.",
          commandMsg, target.getAbsolutePath()), e
      );
    }
    finally {
      credentialFile.delete();
    }
  }

  private String getGitSshCommand() {
    // Prevent password prompts to ensure we fail and throw an error in case of unhandled SSH auth errors.
    return OSUtils.isOSWindows() ? "ssh -o BatchMode=yes" : "ssh -oBatchMode=yes";
  }


  /**
   * Redacts the cause's message in place by setting Throwable's private detailMessage field
   * through reflection, so the cause can stay attached.
   */
  private GitException cleanGitException(final String message, final Exception e) {
    String newMessage = redactToken(e.getMessage());
    try {
      Field f = Throwable.class.getDeclaredField("detailMessage");
      f.setAccessible(true);
      f.set(e, newMessage);
    }
    catch (NoSuchFieldException | IllegalAccessException | java.lang.reflect.InaccessibleObjectException reflectionError) {
      // When reflection is blocked, the original exception is not chained; a new RuntimeException
      // carries its type, redacted message and stack trace instead.
      String error = "An exception occurred but the git token was unable to be redacted so the exception has been suppressed\n"
          + "The original exception type was: " + e.getClass().getName() + "\n"
          + "The original exception message (with token redacted) was: " + newMessage + "\n"
          + "The original exception stacktrace was: ";
      RuntimeException rte = new RuntimeException(error);
      rte.setStackTrace(e.getStackTrace());
      return new GitException(message, rte);
    }
    return new GitException(message, e);
  }

  /*
  Instead of using GIT_TOKEN as password on the command line we write a
  helper file to print it out. This way the token will not appear on the
  command line.
   */
  private File writeCredentialFile() throws GitException {
    // The suffix follows isOSWindows so the script matches what that shell runs: .bat for the
    // batch script, .sh for the sh one.
    try {
      File tempFile = File.createTempFile("nexus-iq-git-helper", (OSUtils.isOSWindows()) ? ".bat" : ".sh", tempDir);
      // A username decides whether the script must tell username and password prompts apart.
      List<String> askpassContents = isEmpty(username)
          ? ((OSUtils.isOSWindows()) ? WINDOWS_TOKEN_CREDENTIAL_CONTENTS : NIX_TOKEN_CREDENTIAL_CONTENTS)
          : ((OSUtils.isOSWindows()) ? WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS : NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS);

      Files.write(tempFile.toPath(), askpassContents, StandardCharsets.UTF_8);
      // The script must be executable because git runs it directly through GIT_ASKPASS.
      tempFile.setExecutable(true);
      log.trace("Created credentials file: {}", tempFile.getAbsolutePath());
      return tempFile;
    }
    catch (IOException e) {
      throw new GitException("Unable to write Git Credential helper file", e);
    }
  }

  /**
   * Removes the token from a string if it contains one.  This is meant to be used
   * with <b>output</b> and <b>error</b> from git, which may contain the
   * {@code GIT_TOKEN} environment entry.  We do not want this token to be
   * disclosed anywhere so it is cut out of these strings.
   *
   * @param message message possibly containing the token.
   * @return cleaned message.
   */
  private static String redactToken(final String message) {
    if (message == null)
      return null;

    // replaces the value after GIT_TOKEN= up to the next ',' or '}', keeping the
    // prefix (group $1) and the delimiter (group $2)
    return  message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }

  /**
   * Accepts null, which restores the java.io.tmpdir fallback; rejects an existing regular file and
   * creates a missing directory, including parents.
   */
  public void setTempDirectory(final File tempDir) {
    if ( tempDir != null ) {
      if (tempDir.isFile()) {
        throw new RuntimeException(tempDir.getAbsolutePath() + " must be a directory.");
      }
      if (!tempDir.exists()) {
        try {
          java.nio.file.Files.createDirectories(tempDir.toPath());
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }

    this.tempDir = tempDir;
  }

  /**
   * Wraps zt-exec's DEBUG message logger so that messages the executor logs for a process have the
   * token redacted first.
   */
  static class NativeGitMessageLogger implements MessageLogger {

    MessageLogger logger = MessageLoggers.DEBUG;

    @Override
    public void message(final Logger log, final String format, final Object... arguments) {
      // Only the format string is redacted; arguments are passed through unchanged.
      logger.message(log, NativeGitApi.redactToken(format), arguments);
    }
  }

  /**
   * Repoints origin to repositoryUrl only when both URLs name the same repository and one is HTTP
   * while the other is SSH.
   */
  private void checkAndUpdateRemoteUrl(final File target) throws GitException {
    ProcessResult commandResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(commandResult.outputUTF8());

    // Different repository names leave origin unchanged here; validateRepository then rejects the
    // mismatch.
    if (!isRepoNameEqualsToConfiguredRepoName(remoteUrl)) {
      return;
    }

    if ((isHttpCloneUrl(remoteUrl) && isSshCloneUrl(repositoryUrl))
        || (isSshCloneUrl(remoteUrl) && isHttpCloneUrl(repositoryUrl))) {
      runCommand(target, NativeGitCommands.SET_ORIGIN.with(repositoryUrl));
    }
  }

  /**
   * The configured name is on the left of equals, so a null remote name simply compares as not
   * equal.
   */
  private boolean isRepoNameEqualsToConfiguredRepoName(final String remoteUrl) {
    String remoteRepoName = getRepoNameFromUrl(remoteUrl);
    String configuredRepoName = getRepoNameFromUrl(repositoryUrl);
    return configuredRepoName.equals(remoteRepoName);
  }

  /**
   * Takes the last "/" segment and removes ".git", so "git@host:org/repo.git" gives "repo"; an
   * empty URL gives null.
   */
  private String getRepoNameFromUrl(final String url) {
    if (StringUtils.isEmpty(url)) {
      return null;
    }
    String[] urlParts = url.split(URL_SEPARATOR);
    return urlParts[urlParts.length - 1].replace(GIT_SUFFIX, EMPTY_STRING);
  }

  private boolean isHttpCloneUrl(final String cloneUrl) {
    if (!cloneUrl.startsWith(HTTPS_PREFIX) && !cloneUrl.startsWith(HTTP_PREFIX)) {
      return false;
    }
    return true;
  }

  private boolean isSshCloneUrl(final String cloneUrl) {
    if (!cloneUrl.matches(SSH_REGEX) && !cloneUrl.startsWith(SSH_PREFIX)) {
      return false;
    }
    return true;
  }
}
