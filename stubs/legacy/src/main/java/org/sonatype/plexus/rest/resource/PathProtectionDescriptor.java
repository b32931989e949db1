/*
 * Stand-in for the older host's REST layer: the security filters guarding a path pattern.
 */
package org.sonatype.plexus.rest.resource;

public class PathProtectionDescriptor
{
  private final String pathPattern;

  private final String filterExpression;

  public PathProtectionDescriptor(final String pathPattern, final String filterExpression) {
    this.pathPattern = pathPattern;
    this.filterExpression = filterExpression;
  }

  public String getPathPattern() {
    return pathPattern;
  }

  public String getFilterExpression() {
    return filterExpression;
  }
}
