/*
 * Accepts a git executable only when its final path component equals, ignoring case, the OS
 * default git name from GitExecutableUtils, and otherwise throws IllegalArgumentException.
 */
package com.telralix.nexus.git.utils.api.validators;

import com.telralix.nexus.git.utils.api.GitExecutableUtils;

import java.io.File;

public class ProperNameGitExecutableValidator
{
  public void validate(String gitExecutable) {
    File gitFile = new File(gitExecutable);
    String expectedExecutableFileName = GitExecutableUtils.getDefaultGitForOS();
    // Only the file name is compared: the directory part is ignored and existence is not checked
    // here.
    boolean valid = expectedExecutableFileName.equalsIgnoreCase(gitFile.getName());
    if(!valid){
      throw new IllegalArgumentException(
          "gitExecutable must exist and be named 'git' (on *nix) or 'git.exe' (on Windows). This value is not valid: " +
              gitExecutable
      );

    }

  }
}
