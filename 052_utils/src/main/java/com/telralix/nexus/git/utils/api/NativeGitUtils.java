package com.telralix.nexus.git.utils.api;

import java.util.List;

/**
 * How native git is run on this system.
 */
public interface NativeGitUtils
{
  /**
   * Whether the given git executable (or git on the path when null) runs within the timeout in seconds.
   */
  boolean isNativeGitAvailable(int timeout, String gitExecutable);

  /**
   * The process command line running git with the arguments.
   */
  List<String> createCommandList(String gitExecutable, List<String> args);

  /**
   * The committer email given to git when none is set, written so that it reaches git as an empty address.
   */
  String getOSSpecificDefaultEmail(boolean isWindows);

  default String getOSSpecificDefaultEmail() {
    return getOSSpecificDefaultEmail(OSUtils.isOSWindows());
  }
}
