/*
 * Reads a repository URL from an environment variable (GIT_URL by default) and returns it
 * sanitized by RepositoryUrlFinderUtils. A blank or unset value gives an empty Optional.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.Environment;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableRepositoryUrlFinder implements RepositoryUrlFinder {

  static final String DEFAULT_ENV_VARIABLE = "GIT_URL";

  private final Environment environment;
  private final String envVariable;

  EnvironmentVariableRepositoryUrlFinder(final Environment environment) {
    this(environment, DEFAULT_ENV_VARIABLE);
  }

  /**
   * The given name is used as is; unlike the branch and commit finders, a blank name does not fall
   * back to the default.
   */
  EnvironmentVariableRepositoryUrlFinder(final Environment environment, String environmentVariableName) {
    this.environment = environment;
    this.envVariable = environmentVariableName;
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    return Optional.ofNullable(getEnvVariable(envVariable));
  }

  @Override
  public String getDescription() {
    return "environment variable " + envVariable;
  }

  private String getEnvVariable(final String name) {
    String value = environment.getVariable(name);

    if (StringUtils.isBlank(value)) {
      // Returning early matters because sanitizeUrl throws IllegalArgumentException on blank
      // input.
      return null;
    }

    // strip any credentials and a trailing .git from the url
    return RepositoryUrlFinderUtils.sanitizeUrl(value);
  }
}
