package com.telralix.nexus.git.utils.api;

import com.telralix.nexus.git.utils.api.validators.ProperFileGitExecutableValidator;
import com.telralix.nexus.git.utils.api.validators.ProperNameGitExecutableValidator;

/**
 * Git executable utils.
 *
 */
public class GitExecutableUtils
{

  private static final String GIT_IN_PATH_WINDOWS = "git.exe";

  private static final String GIT_IN_PATH_LINUX = "git";

  private final ProperFileGitExecutableValidator properFileGitExecutableValidator;

  private final ProperNameGitExecutableValidator properNameGitExecutableValidator;

  public GitExecutableUtils() {
    properFileGitExecutableValidator = new ProperFileGitExecutableValidator();
    properNameGitExecutableValidator = new ProperNameGitExecutableValidator();
  }

  /**
   * Package-private so the validators can be substituted without changing the public constructor.
   */
  GitExecutableUtils(final ProperFileGitExecutableValidator properFileGitExecutableValidator,
                     final ProperNameGitExecutableValidator properNameGitExecutableValidator) {
    this.properFileGitExecutableValidator = properFileGitExecutableValidator;
    this.properNameGitExecutableValidator = properNameGitExecutableValidator;
  }

  /**
   * Validates provided git executable.
   *
   * @param gitExecutable git executable to validate.
   * @return valid git executable.
   */
  public String validateGitExecutable(String gitExecutable) {
    // A null or empty name skips validation entirely and returns null, so callers must handle
    // null.
    if (gitExecutable == null || gitExecutable.isEmpty()) {
      return null;
    }

    // The suffix check ignores case, so "GIT.EXE" is kept as is while "git" becomes "git.exe".
    if (OSUtils.isOSWindows() && !gitExecutable.toLowerCase().endsWith(".exe")) {
      // Append ".exe" if the command does not already end with it.
      gitExecutable = gitExecutable + ".exe";
    }

    // Both validators see the suffixed name, and the file check runs before the name check.
    properFileGitExecutableValidator.validate(gitExecutable);
    properNameGitExecutableValidator.validate(gitExecutable);

    return gitExecutable;
  }

  /**
   * Helper for obtaining default name of git executable based on OS it is running
   * on.
   *
   * @return OS specific Git executable name.
   */
  public static String getDefaultGitForOS() {
    return OSUtils.isOSWindows() ? GIT_IN_PATH_WINDOWS : GIT_IN_PATH_LINUX;
  }
}
