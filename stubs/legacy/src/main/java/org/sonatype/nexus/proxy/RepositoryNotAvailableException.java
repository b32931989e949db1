/*
 * Stand-in for the older host's repository API: the repository is out of service.
 */
package org.sonatype.nexus.proxy;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryNotAvailableException
    extends IllegalOperationException
{
  public RepositoryNotAvailableException(final Repository repository) {
    super("Repository " + repository.getId() + " is not in service");
  }
}
