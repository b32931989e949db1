/*
 * Stand-in for the host's search API: one criterion of a search, a search attribute and the value looked for.
 */
package org.sonatype.nexus.repository.search.query;

public class SearchFilter
{
  private final String property;

  private final String value;

  public SearchFilter(final String property, final String value) {
    this.property = property;
    this.value = value;
  }

  public String getProperty() {
    return property;
  }

  public String getValue() {
    return value;
  }
}
