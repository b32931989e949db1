/*
 * Stand-in for the host's content ids: a stored component's row id and content repository id, and the external
 * (entity) form of a row id.
 */
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.content.Component;

public final class InternalIds
{
  private InternalIds() {
  }

  public static int internalComponentId(final Component component) {
    return data(component).getComponentId();
  }

  public static int contentRepositoryId(final Component component) {
    return data(component).getRepositoryId();
  }

  public static EntityId toExternalId(final int internalId) {
    return new DetachedEntityId(Integer.toString(internalId));
  }

  public static int toInternalId(final EntityId externalId) {
    return Integer.parseInt(externalId.getValue());
  }

  @SuppressWarnings("unchecked")
  private static ComponentData data(final Component component) {
    return component instanceof ComponentData data ? data : (ComponentData) ((WrappedContent<Component>) component).unwrap();
  }
}
