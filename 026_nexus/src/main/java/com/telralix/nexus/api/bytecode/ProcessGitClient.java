/*
 * Performs clone-or-update, branch creation, commit and push by running git child processes in the
 * target directory, each built from a GitCommand prefix plus arguments. Every run goes through
 * runGitWithExitCodes. That method writes a short-lived askpass script that echoes the token from
 * the GIT_TOKEN environment variable, runs git with a timeout and a set of allowed exit codes, and
 * deletes the script afterwards. New clones are shallow and sparse, so only paths matching pom.xml
 * are checked out. Failures become GitOperationException, with the token redacted from exception
 * messages and from executor log output.
 */
package com.telralix.nexus.api.bytecode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static org.apache.commons.lang3.StringUtils.isAnyBlank;
import static org.apache.commons.lang3.StringUtils.trim;
import static org.apache.commons.lang3.Validate.notEmpty;

public class ProcessGitClient
    implements GitClient
{

  private static final Logger log = LoggerFactory.getLogger(ProcessGitClient.class);

  static final Integer okExitCode = 0;

  /**
   * Extra exit code accepted only by the existence probes; a run that ends with it reads as false
   * instead of throwing.
   */
  private static final Integer notRepoExitCode = 128;

  /**
   * Written to .git/info/sparse-checkout of each new clone, which limits the working tree to paths
   * matching pom.xml.
   */
  private static final List<String> sparseCheckoutPatterns = unmodifiableList(asList("pom.xml"));

  /**
   * Askpass script bodies that print the token from the child process's GIT_TOKEN variable, which
   * keeps the token off the command line; the batch form is used on Windows.
   */
  private static final List<String> batchTokenScript = asList("@echo \"%GIT_TOKEN%\"");

  private static final List<String> shellTokenScript = asList("#!/bin/sh", "echo \"$GIT_TOKEN\"");

  private final int timeoutSeconds;

  private final String repoUrl;

  private final char[] token;

  private MessageLogger messageLogger;

  public ProcessGitClient(final int timeoutSeconds, final String repoUrl, final String token) {
    messageLogger = new RedactingMessageLogger();
    this.timeoutSeconds = timeoutSeconds;
    this.repoUrl = notEmpty(repoUrl, "Repository url is required");
    this.token = notEmpty(token, "Token is required").toCharArray();
  }

  public ProcessGitClient(final String repoUrl, final String token) {
    this(300, repoUrl, token);
  }

  /**
   * If a repository is already present in the target path, will update the branch and return the new HEAD.
   * If a repository is not present, will clone the branch into the given path and return the new HEAD
   *
   * @throws GitOperationException - This exception does not guarantee the repository state so
   *                               callers should assume the state is undefined unless the method has returned without exceptions
   */
  @Override
  public String cloneOrUpdate(final File path, final String branch) throws GitOperationException {
    validateDirectory(path);

    // The rev-parse probe decides between updating in place and cloning into path.
    if (repositoryExists(path)) {
      return updateBranch(path, branch);
    }
    else {
      return cloneBranch(path, branch);
    }
  }

  @Override
  public String createBranch(final File path, final String branch) throws GitOperationException {
    requireRepository(path);

    if (branchExists(path, branch)) {
      throw new GitOperationException("Branch already exists: " + branch);
    }

    return createAndCheckoutBranch(path, branch);
  }

  @Override
  public String commit(final File path, final String username, final String email, final String message)
      throws GitOperationException {
    // Checked before any process runs, so blank values fail with IllegalArgumentException.
    if (isAnyBlank(username, email, message)) {
      throw new IllegalArgumentException("Parameters username, email and message are required.");
    }

    requireRepository(path);

    // Rejected up front with a clear message, instead of letting git commit fail with a generic
    // exit-code error.
    if (isClean(path)) {
      throw new GitOperationException("Nothing to commit, working tree clean.");
    }

    return commitAll(path, username, email, message);
  }

  @Override
  public String push(final File path) throws GitOperationException {
    requireRepository(path);

    return pushHead(path);
  }

  private void requireRepository(final File directory) throws GitOperationException {
    validateDirectory(directory);
    if (!repositoryExists(directory)) {
      throw new GitOperationException("No repository present in target directory: " + directory.getAbsolutePath());
    }
  }

  private boolean repositoryExists(final File path) throws GitOperationException {
    ProcessResult result =
        runGitWithExitCodes(path, GitCommand.REPO_EXISTS.getArgs(), asList(okExitCode, notRepoExitCode));
    // Exit 0 returns true and the accepted 128 returns false; any other code has already thrown
    // inside runGitWithExitCodes.
    if (result.getExitValue() == okExitCode) {
      return true;
    }
    else {
      return false;
    }
  }

  private boolean branchExists(final File path, final String branch) throws GitOperationException {
    // show-ref --verify is given the full local ref; for example, branch dev becomes
    // refs/heads/dev, so remote branches are not considered.
    ProcessResult result = runGitWithExitCodes(path, GitCommand.HEAD_EXISTS.withArgs("refs/heads/" + branch),
        asList(okExitCode, notRepoExitCode));
    if (result.getExitValue() == okExitCode) {
      return true;
    }
    else {
      return false;
    }
  }

  private boolean isClean(final File path) throws GitOperationException {
    String result = runGit(path, GitCommand.GIT_STATUS.getArgs()).outputString();
    // Porcelain status prints one line per changed or untracked path, so no output at all is read
    // as a clean tree.
    return "".equals(result);
  }

  private String updateBranch(final File path, final String branch) throws GitOperationException {
    // The remote check comes first, so a repository for another URL is rejected before clean -x
    // deletes untracked and ignored files; the hard reset then drops local commits and edits.
    verifyRemote(path);
    cleanWorkingTree(path);
    checkoutBranch(path, branch);
    fetchOrigin(path);
    resetHard(path, branch);
    return getHeadCommit(path);
  }

  private String cloneBranch(final File path, final String branch) throws GitOperationException {
    try {
      // An IOException from the emptiness check becomes GitOperationException, while a non-empty
      // directory raises IllegalStateException.
      if (!isEmptyDirectory(path.toPath())) {
        throw new IllegalStateException("Target directory for new clone is not empty: " + path.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new GitOperationException("Failed to check if target path '" + path.getAbsolutePath() + "' is empty", e);
    }
    // Order matters: the clone runs with --no-checkout, the sparse-checkout file is written next,
    // and only the later checkout fills the working tree, limited to the sparse patterns.
    cloneRepo(path, branch);
    configureSparseCheckout(path);
    checkoutBranch(path, branch);
    return getHeadCommit(path);
  }

  private void verifyRemote(final File path) throws GitOperationException {
    // The trailing newline is trimmed from the remote URL, which must then equal repoUrl exactly,
    // or Validate throws IllegalArgumentException.
    String gitRemoteResult = trim(runGit(path, GitCommand.GET_ORIGIN.getArgs()).outputUTF8());
    Validate.isTrue(gitRemoteResult.equals(this.repoUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s", gitRemoteResult,
        this.repoUrl);
  }

  private void cleanWorkingTree(final File path) throws GitOperationException {
    runGit(path, GitCommand.CLEAN.getArgs());
  }

  private void checkoutBranch(final File path, final String branch) throws GitOperationException {
    runGit(path, GitCommand.CHECKOUT.withArgs(branch));
  }

  private void fetchOrigin(final File path) throws GitOperationException {
    runGit(path, GitCommand.FETCH.getArgs());
  }

  private void resetHard(final File path, final String branch) throws GitOperationException {
    runGit(path, GitCommand.HARD_RESET.withArgs("origin/" + branch));
  }

  private String createAndCheckoutBranch(final File path, final String branch) throws GitOperationException {
    runGit(path, GitCommand.CREATE_BRANCH_AND_CHECKOUT.withArgs(branch));
    return getHeadCommit(path);
  }

  private String getHeadCommit(final File path) throws GitOperationException {
    return runGit(path, GitCommand.HEAD_REF.getArgs()).outputUTF8().trim();
  }

  private void cloneRepo(final File path, final String branch) throws GitOperationException {
    // Runs inside path with . as the target, so the clone lands directly in path rather than in a
    // subfolder.
    runGit(path, GitCommand.CLONE.withArgs(branch, repoUrl, "."));
  }

  private String commitAll(final File path, final String username, final String email, final String message)
      throws GitOperationException {
    // Identity and disabled signing are written to the repository's local config, so they stay in
    // effect for that clone after this commit.
    runGit(path, GitCommand.CONFIG_LOCAL.withArgs("user.email", email));
    runGit(path, GitCommand.CONFIG_LOCAL.withArgs("user.name", username));
    runGit(path, GitCommand.CONFIG_LOCAL.withArgs("commit.gpgsign", "false"));
    runGit(path, GitCommand.COMMIT.withArgs("-m", message));
    return getHeadCommit(path);
  }

  private String pushHead(final File path) throws GitOperationException {
    runGit(path, GitCommand.PUSH.getArgs());
    return getHeadCommit(path);
  }

  private void configureSparseCheckout(final File path) throws GitOperationException {
    runGit(path, GitCommand.SPARSE_CHECKOUT.getArgs());

    File gitFolder = new File(path, ".git");
    File infoFolder = new File(gitFolder, "info");
    File sparseCheckoutFile = new File(infoFolder, "sparse-checkout");

    try {
      Files.write(sparseCheckoutFile.toPath(), sparseCheckoutPatterns, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new GitOperationException("Unable to write sparse checkout file", e);
    }
  }

  /**
   * Strict form: any exit code other than 0 throws.
   */
  private ProcessResult runGit(final File path, final List<String> command) throws GitOperationException {
    return runGitWithExitCodes(path, command, singletonList(okExitCode));
  }

  private ProcessResult runGitWithExitCodes(final File path, final List<String> command,
                                            final List<Integer> okExitCodes) throws GitOperationException {
    ProcessResult getResult;
    // A new script is written for each command and removed in the finally block, even when the run
    // fails.
    File askPassScript = createAskPassScript();

    Map<String, String> environment = new HashMap<>();
    environment.put("GIT_TOKEN", new String(token));
    // GIT_TERMINAL_PROMPT=0 keeps git from prompting on a terminal, and the two ASKPASS variables
    // make git run the script, which prints the token, whenever it needs a credential.
    environment.put("GIT_TERMINAL_PROMPT", "0");
    environment.put("GIT_ASKPASS", askPassScript.getAbsolutePath());
    environment.put("SSH_ASKPASS", askPassScript.getAbsolutePath());
    String commandString = String.join(" ", command);
    log.trace("COMMAND: {}", commandString);
    try {
      // readOutput(true) captures output for outputUTF8 and outputString; exitValues makes the
      // executor throw InvalidExitValueException for codes outside okExitCodes, and a run that
      // exceeds the timeout ends in an exception caught below.
      ProcessResult result = new ProcessExecutor().command(command)
          .directory(path)
          .environment(environment)
          .timeout(timeoutSeconds, TimeUnit.SECONDS)
          .setMessageLogger(messageLogger)
          .exitValues(okExitCodes.stream().mapToInt(i -> i).toArray())
          .readOutput(true)
          .execute();
      if (log.isTraceEnabled()) {
        log.trace("OUTPUT: {}", result.outputUTF8());
      }
      getResult = result;
    }
    catch (InvalidExitValueException e) {
      // Both failure kinds go through wrapRedacted, because their messages may contain the
      // environment map text and with it GIT_TOKEN.
      throw wrapRedacted(String.format("Invalid exit code executing command '%s' in path '%s'.", commandString,
          path.getAbsolutePath()), e);
    }
    catch (Exception e) {
      throw wrapRedacted(
          String.format("Failed to run command '%s' in path '%s'.", commandString, path.getAbsolutePath()), e);
    }
    finally {
      askPassScript.delete();
    }

    return getResult;
  }

  private GitOperationException wrapRedacted(final String message, final Exception exception) {
    // Overwrites the cause's own message by reflection, so the wrapped exception chain carries
    // only the redacted text.
    String redactedMessage = redactToken(exception.getMessage());
    try {
      Field detailMessage = Throwable.class.getDeclaredField("detailMessage");
      detailMessage.setAccessible(true);
      detailMessage.set(exception, redactedMessage);
    }
    catch (NoSuchFieldException | IllegalAccessException | java.lang.reflect.InaccessibleObjectException unlikely) { //NOSONAR
      // When the reflective write is refused, the original exception is dropped; a plain
      // RuntimeException with its type name, redacted message and stack trace takes its place as
      // the cause.
      final String redactionFailedMessage =
          "An exception occurred but the git token was unable to be redacted so the exception has been suppressed\n"
              + "The original exception type was: " + exception.getClass().getName() + "\n"
              + "The original exception message (with token redacted) was: " + redactedMessage + "\n"
              + "The original exception stacktrace was: ";
      RuntimeException suppressedException = new RuntimeException(redactionFailedMessage);
      suppressedException.setStackTrace(exception.getStackTrace());
      return new GitOperationException(message, suppressedException);
    }
    return new GitOperationException(message, exception);
  }

  private File createAskPassScript() throws GitOperationException {
    try {
      // Platform.WINDOWS picks a .bat or .sh file with the matching script body, and the file is
      // marked executable so git can run it.
      File tempFile = File.createTempFile("nexus-iq-git-helper", Platform.WINDOWS ? ".bat" : ".sh");
      Files.write(tempFile.toPath(), Platform.WINDOWS ? batchTokenScript : shellTokenScript, StandardCharsets.UTF_8);
      tempFile.setExecutable(true);
      return tempFile;
    }
    catch (IOException e) {
      throw new GitOperationException("Unable to write Git Credential helper file", e);
    }
  }

  private static String redactToken(final String message) {
    // Replaces everything between GIT_TOKEN= and the next comma or closing brace; for example,
    // {GIT_TOKEN=abc, GIT_TERMINAL_PROMPT=0} becomes {GIT_TOKEN=<redacted>,
    // GIT_TERMINAL_PROMPT=0}.
    return message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }

  /**
   * Removes the token value in a message.
   */
  static String redactMessage(String message) {
    return redactToken(message);
  }

  /**
   * Installed as the executor's message logger: it passes each format string through
   * redactMessage, then hands it and the args as given to the DEBUG logger.
   */
  static class RedactingMessageLogger
      implements MessageLogger
  {

    MessageLogger delegate = MessageLoggers.DEBUG;

    @Override
    public void message(final Logger log, final String format, final Object... args) {
      delegate.message(log, redactMessage(format), args);
    }
  }
}
