/*
 * Stand-in for the older host's configuration model: a route sending matching paths to the listed
 * repositories.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class CPathMappingItem
{
  private final List<String> repositories = new ArrayList<>();

  public List<String> getRepositories() {
    return repositories;
  }
}
