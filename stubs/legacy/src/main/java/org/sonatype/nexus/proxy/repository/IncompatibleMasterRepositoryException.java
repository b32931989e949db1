/*
 * Stand-in for the older host's repository API: a master whose content a shadow repository can't
 * show.
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.configuration.ConfigurationException;

public class IncompatibleMasterRepositoryException
    extends ConfigurationException
{
  public IncompatibleMasterRepositoryException(final String message) {
    super(message);
  }
}
