/*
 * Looks up a repository URL in one variable of a shared Environment, choosing DEFAULT_ENV_VARIABLE
 * when the configured name is blank. getEnvVariable normalizes the value before
 * tryGetRepositoryUrl wraps it. Both the lookup and getDescription apply the same blank check, so
 * the description always names the variable actually read.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.api.bytecode.Environment;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableRepositoryUrlFinder
    implements RepositoryUrlFinder
{
  private final Environment environment;
  static final String DEFAULT_ENV_VARIABLE = "GIT_URL";
  private final String overwriteEnvironmentVariable;

  EnvironmentVariableRepositoryUrlFinder(final Environment environment) {
    this(environment, null);
  }

  EnvironmentVariableRepositoryUrlFinder(final Environment environment, final String overwriteEnvironmentVariable) {
    this.environment = environment;
    this.overwriteEnvironmentVariable = overwriteEnvironmentVariable;
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    // A null, empty or whitespace-only configured name counts as unset here.
    if (StringUtils.isBlank(overwriteEnvironmentVariable)) {
      return Optional.ofNullable(getEnvVariable(DEFAULT_ENV_VARIABLE));
    }
    return Optional.ofNullable(getEnvVariable(overwriteEnvironmentVariable));
  }

  @Override
  public String getDescription() {
    return new StringBuilder("environment variable ")
        .append(StringUtils.isBlank(overwriteEnvironmentVariable) ? DEFAULT_ENV_VARIABLE : overwriteEnvironmentVariable)
        .toString();
  }

  /**
   * Treats a blank value like an unset one, returning null so the caller yields an empty Optional.
   * Otherwise it strips one trailing .git suffix, so "team/app.git" becomes "team/app", while
   * "team/app" passes through unchanged.
   */
  private String getEnvVariable(final String name) {
    String envVariable = environment.getVariable(name);
    if (StringUtils.isBlank(envVariable)) {
      return null;
    } else {
      if (envVariable.endsWith(".git")) {
        // Subtracting 4 removes exactly the four characters of the .git suffix, and only once.
        return envVariable.substring(0, envVariable.length() - 4);
      }
      return envVariable;
    }
  }
}
