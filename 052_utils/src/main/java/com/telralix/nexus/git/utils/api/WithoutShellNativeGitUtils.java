/*
 * Checks whether a git executable can be run and builds the argument lists used to start git
 * directly as a process, with no shell in between. isNativeGitAvailable validates the executable
 * through GitExecutableUtils, runs the version command through exec, and then logs git's exec
 * path. exec builds its command with createCommandList, which rejects any element containing a
 * double quote, and runs it with a timeout in seconds, requiring exit value 0. Every failure
 * during the availability check is logged and turned into a false result.
 */
package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessInitException;
import org.zeroturnaround.exec.ProcessResult;

/**
 * An implementation of NativeGitUtils that doesn't add support for calling git through a shell.
 *
 */
public class WithoutShellNativeGitUtils
    implements NativeGitUtils
{
  private static final Logger log = LoggerFactory.getLogger(WithoutShellNativeGitUtils.class);

  private static final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();

  @Override
  public boolean isNativeGitAvailable(final int timeout, final String gitExecutable) {
    try {
      // The adjusted value returned here, not the raw argument, is used for both process runs
      // below.
      String adjustedGitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutable);
      exec(timeout, adjustedGitExecutable, NativeGitCommands.VERSION.getCommands());
      // logExecPath catches its own failures, so a failing exec-path run still leaves this check
      // returning true.
      logExecPath(timeout, adjustedGitExecutable);
      return true;
    }
    catch (IllegalArgumentException e) {
      // The double-quote rejection in createCommandList also throws IllegalArgumentException, so a
      // quoted executable or argument ends up here as well.
      log.error("Invalid git executable: " + e.getMessage());
      return false;
    }
    catch (ProcessInitException | InvalidExitValueException e) {
      // These mean git could not be started or exited non-zero, which is an ordinary "not
      // available" answer, so it is logged only at debug level.
      log.debug("Check for native git failed: {}",e.getMessage());
      return false;
    }
    catch (Exception e) {
      // Timeouts, I/O errors and interruptions from exec land here.
      log.warn("Unable to determine if native git is available", e);
      return false;
    }
  }

  /**
   * sets the git executable and arguments in a list to be executed.
   * @param gitExecutable The executable. Null is permitted, in which case getDefaultGitForOS()
   *                      will be added instead.
   * @param args the arguments.
   * @return the resultant list.
   */
  @Override
  public List<String> createCommandList(String gitExecutable, List<String> args) {
    if (gitExecutable == null) {
      gitExecutable = GitExecutableUtils.getDefaultGitForOS();
    }
    List<String> commandParts = new ArrayList<>();
    // The executable and each argument pass the same check; the first element with a double quote
    // throws IllegalArgumentException and no list is returned.
    commandParts.add(validateNoDoubleQuotes(gitExecutable));
    for (String arg: args) {
      commandParts.add(validateNoDoubleQuotes(arg));
    }
    return commandParts;
  }

  /**
   *
   * @param isWindows OS indicator
   * @return email of committer when commit email is missing
   */
  @Override
  public String getOSSpecificDefaultEmail(final boolean isWindows) {
    // isWindows is ignored; the same value is returned on every OS.
    return "<>";
  }

  private void logExecPath(int timeout, String gitExecutable) {
    try {
      exec(timeout,gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    }
    catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining git exec path",e);
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that catching InterruptedException cleared, so callers can
        // still see the interruption.
        Thread.currentThread().interrupt();
      }
      log.error("Unable to determine exec path of git",e);
    }
  }

  private void exec(final int timeout, String gitExecutable, final List<String> args)
      throws IOException, InterruptedException, TimeoutException
  {
    List<String> command = createCommandList(gitExecutable, args);
    // exitValue(0) makes any other exit code throw InvalidExitValueException, and readOutput(true)
    // captures the output for the debug log below.
    ProcessResult result =
        new ProcessExecutor().command(command).timeout(timeout, TimeUnit.SECONDS).exitValue(0).readOutput(true).execute();

    // The output is only logged; exec returns nothing to its callers.
    log.debug("output of '{}': {}", String.join(" ", command), result.outputUTF8().trim());
  }

  private static String validateNoDoubleQuotes(final String processArgument) {
    if (processArgument.contains("\"")) {
      throw new IllegalArgumentException("Command and arguments cannot contain double quotes");
    }
    return processArgument;
  }
}
