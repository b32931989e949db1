/*
 * Stand-in for the host's content events: components were purged in bulk, by id (the stand-in purges none).
 */
package org.sonatype.nexus.repository.content.event.component;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.store.ContentStoreEvent;

public class ComponentPurgedEvent
    extends ContentStoreEvent
{
  private final int[] componentIds;

  public ComponentPurgedEvent(final Repository repository, final int[] componentIds) {
    super(repository);
    this.componentIds = componentIds;
  }

  public int[] getComponentIds() {
    return componentIds;
  }

  /**
   * The assets of the purged components, when the purge told them (the stand-in purges none).
   */
  public java.util.Collection<org.sonatype.nexus.repository.content.Asset> getAssets() {
    return java.util.List.of();
  }
}
