/*
 * Stand-in for the host's content events: a component was deleted (the stand-in deletes none).
 */
package org.sonatype.nexus.repository.content.event.component;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;

public class ComponentDeletedEvent
    extends ComponentEvent
{
  private final Component component;

  public ComponentDeletedEvent(final Repository repository, final Component component) {
    super(repository, component);
    this.component = component;
  }

  public Component getComponent() {
    return component;
  }
}
