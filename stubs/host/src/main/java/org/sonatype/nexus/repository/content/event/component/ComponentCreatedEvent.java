/*
 * Stand-in for the host's content events: a component was created.
 */
package org.sonatype.nexus.repository.content.event.component;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;

public class ComponentCreatedEvent
    extends ComponentEvent
{
  public ComponentCreatedEvent(final Repository repository, final Component component) {
    super(repository, component);
  }
}
