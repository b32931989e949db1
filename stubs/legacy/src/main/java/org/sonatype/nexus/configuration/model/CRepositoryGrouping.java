/*
 * Stand-in for the older host's configuration model: the routing of group requests.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class CRepositoryGrouping
{
  private final List<CPathMappingItem> pathMappings = new ArrayList<>();

  public List<CPathMappingItem> getPathMappings() {
    return pathMappings;
  }
}
