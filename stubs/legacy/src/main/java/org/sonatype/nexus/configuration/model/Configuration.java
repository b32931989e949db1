/*
 * Stand-in for the older host's configuration model: the server's XML configuration.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only these four sections, each made once with no setter; the host's generated
 * configuration model has further sections and settable lists.
 */
public class Configuration
{
  private final List<CRepository> repositories = new ArrayList<>();

  private final List<CScheduledTask> tasks = new ArrayList<>();

  private final List<CRepositoryTarget> repositoryTargets = new ArrayList<>();

  private final CRepositoryGrouping repositoryGrouping = new CRepositoryGrouping();

  public List<CRepository> getRepositories() {
    return repositories;
  }

  public List<CScheduledTask> getTasks() {
    return tasks;
  }

  public List<CRepositoryTarget> getRepositoryTargets() {
    return repositoryTargets;
  }

  public CRepositoryGrouping getRepositoryGrouping() {
    return repositoryGrouping;
  }
}
