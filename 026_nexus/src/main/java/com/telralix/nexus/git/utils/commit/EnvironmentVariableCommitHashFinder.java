/*
 * Looks up a commit hash in one variable of a shared Environment, choosing the default variable
 * unless a non-blank name was given.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.api.bytecode.Environment;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableCommitHashFinder
    implements CommitHashFinder
{
  private final Environment environment;
  static final String DEFAULT_ENV_VARIABLE = "GIT_COMMIT";
  private final String overwriteEnvironmentVariable;

  EnvironmentVariableCommitHashFinder(final Environment environment) {
    this(environment, null);
  }

  EnvironmentVariableCommitHashFinder(final Environment environment, final String overwriteEnvironmentVariable) {
    this.environment = environment;
    this.overwriteEnvironmentVariable = overwriteEnvironmentVariable;
  }

  @Override
  public Optional<String> tryGetCommitHash() {
    // A null, empty or whitespace-only name falls back to DEFAULT_ENV_VARIABLE, so naming "  "
    // behaves like the default. A null from getVariable yields an empty Optional, but a blank
    // value is not filtered and comes back present.
    if (StringUtils.isBlank(overwriteEnvironmentVariable)) {
      return Optional.ofNullable(environment.getVariable(DEFAULT_ENV_VARIABLE));
    } else {
      return Optional.ofNullable(environment.getVariable(overwriteEnvironmentVariable));
    }
  }

  @Override
  public String getDescription() {
    // Names the variable actually consulted, for example "environment variable GIT_COMMIT" when no
    // name was given.
    return new StringBuilder("environment variable ")
        .append(StringUtils.isBlank(overwriteEnvironmentVariable) ? DEFAULT_ENV_VARIABLE : overwriteEnvironmentVariable)
        .toString();
  }

}
