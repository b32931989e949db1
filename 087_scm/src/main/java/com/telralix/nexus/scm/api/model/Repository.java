package com.telralix.nexus.scm.api.model;

/**
 * A data transfer object representing a repository in a remote scm system (e.g. GitHub, Bitbucket)
 */
public interface Repository {
  String getName();
  String setName(String name);

  String getFullName();
  String setFullName(String fullName);

  /**
   * Reports whether the repository on the remote system is private.
   */
  boolean isPrivate();
  boolean setPrivate(boolean isPrivate);
}
