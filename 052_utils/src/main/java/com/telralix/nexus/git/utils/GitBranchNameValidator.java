package com.telralix.nexus.git.utils;

import java.util.regex.Pattern;

/**
 * Checks a branch name against git's rules for reference names (git check-ref-format), so a name can never be
 * taken for an option or a revision expression.
 */
public final class GitBranchNameValidator
{
  private static final Pattern FORBIDDEN = Pattern.compile("[\\x00-\\x20\\x7f~^:?*\\[\\\\]|\\.\\.|@\\{|//|/\\.|^\\.");

  private GitBranchNameValidator() {
  }

  /**
   * A null or empty name passes here; callers that need a branch require one themselves.
   *
   * @throws IllegalArgumentException when the name is not a valid branch name
   */
  public static void validate(final String branchName) {
    if (branchName == null || branchName.isEmpty()) {
      return;
    }
    if (branchName.startsWith("-") || branchName.equals("@") || branchName.endsWith("/") || branchName.endsWith(".")
        || branchName.endsWith(".lock") || FORBIDDEN.matcher(branchName).find()) {
      throw new IllegalArgumentException("Invalid branch name: " + branchName);
    }
  }
}
