/*
 * Stand-in for the older host's REST layer: a repository exists but the current user may not
 * see it.
 */
package org.sonatype.nexus.rest;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;

public class NoSuchRepositoryAccessException
    extends NoSuchRepositoryException
{
  public NoSuchRepositoryAccessException(final String repositoryId) {
    super(repositoryId);
  }
}
