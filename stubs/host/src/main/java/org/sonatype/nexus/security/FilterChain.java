/*
 * Stand-in for the host's security filter chains: the named servlet filters (@WebFilter filterName) run, in
 * order, on requests whose path matches the pattern (Ant style).
 */
package org.sonatype.nexus.security;

public class FilterChain
{
  private final String pathPattern;

  private final String[] filterNames;

  public FilterChain(final String pathPattern, final String... filterNames) {
    this.pathPattern = pathPattern;
    this.filterNames = filterNames.clone();
  }

  public String getPathPattern() {
    return pathPattern;
  }

  public String[] getFilterNames() {
    return filterNames.clone();
  }
}
