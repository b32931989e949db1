/*
 * Repository event with no state beyond the repository passed to RepositoryEvent.
 */
package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.proxy.events.RepositoryEvent;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryFirewallActivationEvent
    extends RepositoryEvent
{
  public RepositoryFirewallActivationEvent(final Repository repository) {
    super(repository);
  }
}
