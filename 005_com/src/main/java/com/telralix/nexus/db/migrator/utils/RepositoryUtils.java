package com.telralix.nexus.db.migrator.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Names of the repositories left out of the migration, kept for the steps that follow.
 */
public final class RepositoryUtils {

  private static final Set<String> FILTERED_REPOSITORY_NAMES = new HashSet<>();

  private RepositoryUtils() {
  }

  public static synchronized void addFilteredRepositoryName(String name) {
    FILTERED_REPOSITORY_NAMES.add(name);
  }

  public static synchronized boolean isRepositoryFiltered(String name) {
    return FILTERED_REPOSITORY_NAMES.contains(name);
  }

  public static synchronized Set<String> getFilteredRepositoryNames() {
    return new TreeSet<>(FILTERED_REPOSITORY_NAMES);
  }
}
