package com.telralix.nexus.git.utils.api;

/**
 * Chooses how native git is run: directly (the default), or through the system shell when the system property
 * {@value #USE_SHELL_PROPERTY} is "true".
 */
public class NativeGitUtilsProvider
{
  public static final String USE_SHELL_PROPERTY = "nativeGit.useShell";

  public NativeGitUtils get() {
    return Boolean.getBoolean(USE_SHELL_PROPERTY) ? new WithShellNativeGitUtils() : new WithoutShellNativeGitUtils();
  }
}
