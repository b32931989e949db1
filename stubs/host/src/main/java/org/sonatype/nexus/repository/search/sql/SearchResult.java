/*
 * Stand-in for the host's search API: the searched values of a component a search found.
 */
package org.sonatype.nexus.repository.search.sql;

import java.util.List;

public interface SearchResult
{
  /**
   * The names of the component's tags.
   */
  List<String> tags();
}
