/*
 * Stand-in for the host's server conditions: the server is active once it has started (the registry evaluates
 * capabilities only in a started server).
 */
package org.sonatype.nexus.capability.condition;

import org.sonatype.nexus.capability.Condition;
import org.springframework.stereotype.Component;

@Component
public class NexusConditions
{
  public Condition active() {
    return () -> true;
  }
}
