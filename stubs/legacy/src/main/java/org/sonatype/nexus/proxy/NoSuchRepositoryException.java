/*
 * Stand-in for the older host's repository API: no repository of the requested id.
 */
package org.sonatype.nexus.proxy;

public class NoSuchRepositoryException
    extends NoSuchResourceStoreException
{
  public NoSuchRepositoryException(final String repositoryId) {
    super("Repository with ID='" + repositoryId + "' not found");
  }

  public NoSuchRepositoryException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
