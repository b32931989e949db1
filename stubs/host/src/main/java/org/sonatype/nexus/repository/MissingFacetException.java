/*
 * Stand-in for the host's facet API: a repository holds no facet of the asked type.
 */
package org.sonatype.nexus.repository;

public class MissingFacetException
    extends IllegalStateException
{
  public MissingFacetException(final Repository repository, final Class<?> type) {
    super("Repository " + repository.getName() + " has no facet " + type.getName());
  }
}
