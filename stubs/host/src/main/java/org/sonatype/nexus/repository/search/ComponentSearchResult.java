/*
 * Stand-in for the host's search API: a component found by a search.
 */
package org.sonatype.nexus.repository.search;

public class ComponentSearchResult
{
  private String name;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
