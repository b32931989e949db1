/*
 * Stand-in for the host's content events: something happened to a component.
 */
package org.sonatype.nexus.repository.content.event.component;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.store.ContentStoreEvent;

public abstract class ComponentEvent
    extends ContentStoreEvent
{
  private final Component component;

  protected ComponentEvent(final Repository repository, final Component component) {
    super(repository);
    this.component = component;
  }

  public Component getComponent() {
    return component;
  }
}
