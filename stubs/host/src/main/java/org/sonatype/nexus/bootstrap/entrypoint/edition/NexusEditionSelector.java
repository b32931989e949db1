/*
 * Stand-in for the host's edition API: the edition the server runs as, picked as the first active one by order.
 */
package org.sonatype.nexus.bootstrap.entrypoint.edition;

import java.util.Collection;
import java.util.Comparator;

public class NexusEditionSelector
{
  private final NexusEdition current;

  public NexusEditionSelector(final NexusEdition current) {
    this.current = current;
  }

  public static NexusEdition select(final Collection<NexusEdition> editions) {
    return editions.stream()
        .sorted(Comparator.comparingInt(NexusEdition::getOrder))
        .filter(NexusEdition::isActive)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("No active edition"));
  }

  public NexusEdition getCurrent() {
    return current;
  }
}
