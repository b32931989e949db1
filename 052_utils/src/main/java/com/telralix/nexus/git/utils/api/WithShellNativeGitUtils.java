/*
 * Checks that a native git executable works by running it through the platform shell, cmd.exe /c
 * on Windows and /bin/sh -c elsewhere. isNativeGitAvailable validates the path, then runs the
 * version command, where a non-zero exit or a timeout means unavailable, then the exec-path
 * command. Each command is joined into one shell string. On Linux every non-blank part is
 * single-quoted; on Windows only parts with a space or metacharacter are double-quoted, and the
 * whole string is wrapped once more in double quotes.
 */
package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

/**
 * Implementation to delegate to a shell for certain actions.
 */
public class WithShellNativeGitUtils
    implements NativeGitUtils
{
  private static final Logger log = LoggerFactory.getLogger(WithShellNativeGitUtils.class);
  private static final List<String> WINDOWS_SHELL = Arrays.asList("cmd.exe", "/c");
  private static final List<String> LINUX_SHELL = Arrays.asList("/bin/sh", "-c");
  /**
   * One static instance is shared by all objects of this class.
   */
  private static final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();

  @Override
  public boolean isNativeGitAvailable(final int timeout, final String gitExecutable) {
    try {
      String adjustedGitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutable);
      // Only this call and the path validation decide the result, since determineExecPath logs and
      // swallows its own failures.
      exec(timeout, adjustedGitExecutable, NativeGitCommands.VERSION.getCommands());
      determineExecPath(timeout, adjustedGitExecutable);
      return true;
    }
    catch (IllegalArgumentException e) {
      log.error("Invalid git executable: " + e.getMessage());
      return false;
    }
    catch (InvalidExitValueException e) {
      log.debug("Check for native git failed: " + e.getMessage());
      return false;
    }
    catch (Exception e) {
      log.warn("Unable to determine if native git is available", e);
    }
    return false;
  }

  @Override
  public List<String> createCommandList(final String gitExecutable, final List<String> args) {
    // A null executable falls back to the OS default git command.
    final String theGit = gitExecutable != null ? gitExecutable : GitExecutableUtils.getDefaultGitForOS();

    // Tracing git with arg status: on Linux this gives 'git' 'status', and on Windows it gives
    // "git status", with the outer quotes coming from this prefix and suffix.
    StringJoiner joiner = new StringJoiner(" ", wrap(), wrap());
    joiner.add(wrapQuotesIfNeeded(theGit));

    for (String arg : args) {
      joiner.add(wrapQuotesIfNeeded(arg));
    }

    // Copied into an ArrayList because the Arrays.asList shell lists are fixed-size, so add on
    // them would throw.
    List<String> commandParts = new ArrayList<>(OSUtils.isOSWindows() ? WINDOWS_SHELL : LINUX_SHELL);
    commandParts.add(joiner.toString());
    return commandParts;
  }

  @Override
  public String getOSSpecificDefaultEmail(final boolean isWindows) {
    // On Windows the carets escape < and > for cmd.exe; elsewhere the double quotes keep the shell
    // from reading <> as a redirection.
    return isWindows ? "^<^>" : "\"<>\"";
  }

  private void determineExecPath(final int timeout, final String gitExecutable) {
    try {
      exec(timeout, gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    }
    catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining git exec path", e);
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag, which catching InterruptedException would otherwise clear.
        Thread.currentThread().interrupt();
      }
      log.error("Unable to determine exec path of git", e);
    }
  }

  private void exec(final int timeout, final String gitExecutable, final List<String> args)
      throws IOException, InterruptedException, TimeoutException
  {
    List<String> command = createCommandList(gitExecutable, args);
    // exitValue(0) turns any non-zero exit into InvalidExitValueException, and running past the
    // timeout throws TimeoutException.
    ProcessResult result = new ProcessExecutor().command(command).timeout(timeout, TimeUnit.SECONDS).exitValue(0)
        .readOutput(true).execute();
    log.debug("output of '{}': {}", String.join(" ", command), result.outputUTF8().trim());
  }

  private String wrapQuotesIfNeeded(final String s) {
    if (StringUtils.isBlank(s)) {
      return s;
    }
    // An already double-quoted value is kept as is on Windows. On Linux it is re-quoted with
    // single quotes, so "a b" becomes 'a b'.
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      // already wrapped in quotes
      return OSUtils.isOSWindows() ? s : singleQuote(s.substring(1, s.length() - 1));
    }
    else if (s.contains("\"")) {
      throw new IllegalArgumentException("Command and arguments cannot contain double quotes: " + s);
    }
    else if (!OSUtils.isOSWindows()) {
      return singleQuote(s);
    }
    else if (StringUtils.containsAny(s, ' ', '&', '|', '<', '>', '^')) {
      // On Windows only values containing a space or one of & | < > ^ are quoted.
      return "\"" + s + "\"";
    }
    return s;
  }

  private String singleQuote(final String s) {
    // Each embedded single quote closes the quoting, adds an escaped quote and reopens it, so it's
    // becomes 'it'\''s'.
    return "'" + s.replace("'", "'\\''") + "'";
  }

  private String wrap() {
    return OSUtils.isOSWindows() ? "\"" : "";
  }

}
