/*
 * Rejects a git executable path unless it is absolute and names something that exists on disk,
 * throwing IllegalArgumentException that quotes the offending value.
 */
package com.telralix.nexus.git.utils.api.validators;

import java.io.File;

public class ProperFileGitExecutableValidator
{
  public void validate(String gitExecutable) {
    File gitFile = new File(gitExecutable);
    if (!gitFile.isAbsolute()) {
      throw new IllegalArgumentException("gitExecutable configuration must be an absolute path. This value is not valid: " +
          gitExecutable);
    }
    if (!gitFile.exists()) {
      throw new IllegalArgumentException("gitExecutable must exist. Could not find: " + gitFile.getAbsolutePath());
    }
  }
}
