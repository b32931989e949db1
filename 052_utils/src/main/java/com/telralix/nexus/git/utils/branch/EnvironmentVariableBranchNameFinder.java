/*
 * Reads the current branch name from an environment variable. GIT_BRANCH is used by default, or a
 * caller-given variable name when it is not blank. Only the default variable's value has its
 * leading prefix removed.
 */
package com.telralix.nexus.git.utils.branch;

import com.telralix.nexus.git.utils.Environment;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableBranchNameFinder
    implements BranchNameFinder
{

  private final Environment environment;

  static final String DEFAULT_ENV_VARIABLE = "GIT_BRANCH";

  private final String overwriteEnvironmentVariable;

  /**
   * A null name makes both lookup and description fall back to GIT_BRANCH.
   */
  EnvironmentVariableBranchNameFinder(final Environment environment) {
    this(environment, null);
  }

  EnvironmentVariableBranchNameFinder(
      final Environment environment,
      final String environmentVariableName)
  {
    this.environment = environment;
    overwriteEnvironmentVariable = environmentVariableName;
  }

  @Override
  public Optional<String> getBranchName() {
    if (StringUtils.isBlank(overwriteEnvironmentVariable)) {
      Optional<String> branchName = Optional.ofNullable(environment.getVariable(DEFAULT_ENV_VARIABLE));
      return branchName.map(EnvironmentVariableBranchNameFinder::stripPrefix);
    } else {
      // A custom variable's value is returned unchanged, with no prefix stripping.
      return Optional.ofNullable(environment.getVariable(overwriteEnvironmentVariable));
    }
  }

  @Override
  public String getDescription() {
    return "environment variable " + (StringUtils.isBlank(overwriteEnvironmentVariable) ? DEFAULT_ENV_VARIABLE
            : overwriteEnvironmentVariable);
  }

  private static String stripPrefix(String branchName) {
    // The reluctant match removes everything up to and including the first slash, so
    // "origin/feature/x" becomes "feature/x"; a value with no slash is returned unchanged.
    return branchName.replaceFirst("^.*?/", "");
  }

}
