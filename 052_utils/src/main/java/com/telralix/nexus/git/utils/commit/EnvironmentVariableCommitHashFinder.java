/*
 * Reads the commit hash from an environment variable, GIT_COMMIT by default or a caller-given name
 * when it is not blank. The value is returned unchanged, and the result is empty when the variable
 * is unset.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.Environment;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableCommitHashFinder implements CommitHashFinder {
    
    private final Environment environment;

    static final String DEFAULT_ENV_VARIABLE = "GIT_COMMIT";
    private final String overwriteEnvironmentVariable;

    EnvironmentVariableCommitHashFinder(final Environment environment) {
        this(environment, null);
    }

    EnvironmentVariableCommitHashFinder(
            final Environment environment,
            final String environmentVariableName)
    {
        this.environment = environment;
        overwriteEnvironmentVariable = environmentVariableName;
    }

    @Override
    public Optional<String> tryGetCommitHash() {
        // A null, empty or whitespace-only name falls back to GIT_COMMIT.
        if (StringUtils.isBlank(overwriteEnvironmentVariable)) {
            return Optional.ofNullable(environment.getVariable(DEFAULT_ENV_VARIABLE));
        }
        return Optional.ofNullable(environment.getVariable(overwriteEnvironmentVariable));
    }

    @Override
    public String getDescription() {
        // The description uses the same blank test as the lookup, so it always names the variable
        // actually read.
        return "environment variable " + (StringUtils.isBlank(overwriteEnvironmentVariable) ? DEFAULT_ENV_VARIABLE
                : overwriteEnvironmentVariable);
    }
}
