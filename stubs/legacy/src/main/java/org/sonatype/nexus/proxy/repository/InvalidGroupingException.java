/*
 * Stand-in for the older host's repository API: a repository that can't be made a member of a group
 * (other content class, or a loop).
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.configuration.ConfigurationException;

public class InvalidGroupingException
    extends ConfigurationException
{
  public InvalidGroupingException(final String message) {
    super(message);
  }
}
